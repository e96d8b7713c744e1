/*
 * Watches every activity of the app to show an "app_return" ad when the user comes back. A pause
 * of a known ad activity only sets adShowing, so coming back from an ad does not count as a
 * return. Any other pause marks ads blocked, records the pause time in AppContext and asks
 * AdHelper for the "app_return" placement. On resume, for non-VIP users, if more than 30 seconds
 * have passed since that pause, a loading dialog appears; 1.2 seconds later it is dismissed and
 * the loaded ad is shown. ACDataActivity gets neither a pause timestamp nor the return dialog.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.nativead.AdMobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.stats.StatsTracker;

import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdHelper;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.HashMap;
import java.util.Map;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Set when an ad activity pauses, so the app activity resumed right after it shows no return
     * dialog. Reset by the next non-ad pause.
     */
    private boolean adShowing = false;
    /**
     * One shared dialog. Each return overwrites it, and the destroy of any activity dismisses it.
     */
    private ProgressDialog loadingDialog;
    private static AppLifecycleTracker instance;

    /**
     * Registering is idempotent: only the first call creates the tracker and attaches it to the
     * application.
     */
    public static void register(Application application) {
        if (instance == null) {
            instance = new AppLifecycleTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // isVip is read at each resume, so a VIP change in AppSession takes effect on the next
        // return.
        if (!AppSession.isVip) {
            showReturnLoading(activity);
        }
        // Runs after the return check, for VIP users too, so ads count as allowed while an
        // activity is in the foreground.
        AppContext.getInstance().setAdBlocked(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pauses of these ad activities are not treated as leaving the app. No timestamp is taken,
        // so closing an ad cannot start the 30-second return check.
        if (activity instanceof AudienceNetworkActivity ||
                activity instanceof AdActivity ||
                activity instanceof HomeAdActivity ||
                activity instanceof FullNativeAdActivity ||
                activity instanceof MoPubActivity ||
                activity instanceof MraidVideoPlayerActivity) {
            adShowing = true;
            return;
        }

        adShowing = false;
        AppContext.getInstance().setAdBlocked(true);

        // ACDataActivity still blocks ads, but it records no pause time and triggers no return ad.
        if (activity instanceof ACDataActivity) {
            return;
        }
        // This timestamp drives the next resume. Example: paused at 10,000 ms and resumed at
        // 45,000 ms gives 35,000 ms, which is over 30,000, so the dialog shows.
        AppContext.getInstance().setLastPauseTime(System.currentTimeMillis());
        AdHelper.showAd(activity, "app_return");
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Dismisses on the destroy of any activity, not only the one that showed the dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showReturnLoading(Activity activity) {
        long pauseTime = AppContext.getInstance().getLastPauseTime();
        if (activity instanceof ACDataActivity) {
            return;
        }
        // All three conditions must hold: not coming back from an ad, a pause recorded (not 0),
        // and more than 30,000 ms elapsed.
        if (!adShowing && pauseTime != 0 && System.currentTimeMillis() - pauseTime > 30000) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(activity.getString(R.string.return_loading));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();

            // The Handler binds to the current thread's Looper; lifecycle callbacks run on the
            // main thread, so the ad step runs there 1200 ms later.
            new Handler().postDelayed(() -> showReturnAd(activity), 1200);
        }
    }

    private void showReturnAd(Activity activity) {
        if (loadingDialog != null) {
            // A failed dismiss is reported as a "dismiss_dialog" event with the message and
            // activity name. The ad step below still runs.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                Map<String, String> params = new HashMap<>();
                params.put("errorMsg", e.getMessage());
                params.put("activity", activity.getClass().getSimpleName());
                StatsTracker.logEventWithMap(activity, "dismiss_dialog", params);
            }

            // Chooses how to show the ad: nothing for no ad or a VIP user. AdMob and Facebook
            // native ads (excluding HomeFullAd) open FullNativeAdActivity; other native ads are
            // skipped. Every other unit calls its own show().
            AdUnit ad = AdLoader.getAd(activity, "app_return");
            if (ad == null || AppSession.isVip) {
                // do nothing
            } else if (ad instanceof NativeAdBase && !(ad instanceof HomeFullAd)) {
                // show full screen native ad
                if (ad instanceof AdMobNativeAd || ad instanceof FacebookNativeAd) {
                    try {
                        // A failure to start the full-screen native ad is logged as
                        // "err_show_return_native_ad" rather than thrown.
                        FullNativeAdActivity.start(activity, "app_return");
                    } catch (Exception e) {
                        StatsTracker.logEventWithParam(activity, "err_show_return_native_ad", "show:" + e);
                    }
                }
            } else if (ad.show()) {
                // do nothing
            }
        }
    }
}
