/*
 * Wraps a MoPub interstitial as an AdUnit; it needs an Activity from setActivity(), and load()
 * does nothing without one. The SDK is initialised on the first load with the placement id as its
 * configuration, and the real request then runs from the initialisation callback. The listener
 * records timing, logs events, toggles shown and the shared full-ad-showing flag, and can reload
 * on dismiss. Failures get no retry and no stamped lock; they go straight to loadNextSerial().
 * destroyInterstitial() drops both the SDK object and the Activity.
 */
package co.mellevel.lib.ad.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigLoader;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stats.StatsTracker;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MopubFullAd extends AdUnit {
    private String placementId;
    private MoPubInterstitial interstitial;
    /**
     * Needed to build the SDK object; load() does nothing while it is null, and
     * destroyInterstitial() sets it back to null.
     */
    private Activity activity;
    private boolean loading = false;
    private boolean shown = false;
    private boolean reloadOnDismiss;

    public MopubFullAd(Context context, String placementId, boolean reloadOnDismiss) {
        super();
        this.context = context;
        this.placementId = placementId;
        this.reloadOnDismiss = reloadOnDismiss;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void createInterstitial() {
        if (activity == null) {
            return;
        }

        // An existing object is kept; only the listener is replaced and the load state zeroed.
        if (interstitial == null) {
            interstitial = new MoPubInterstitial(activity, placementId);
        }

        interstitial.setInterstitialAdListener(new MopubAdListener());

        loading = false;
        loadedTime = 0L;
        loadStartTime = 0L;
    }

    @Override
    public String getPid() {
        return placementId;
    }

    @Override
    public void load() {
        if (activity == null || shown) {
            return;
        }

        // Built only when missing; after destroyInterstitial() the next load (once an Activity is
        // set again) builds a new one.
        if (interstitial == null) {
            createInterstitial();
        }

        // While initialisation is pending, loading stays false until loadInterstitial() runs in
        // the callback.
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(placementId).build();
            MoPub.initializeSdk(context, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    loadInterstitial();
                }
            });
        } else {
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        try {
            listener = null;
            interstitial.load();
            // loading is set only after load() returns, so a throwing load() leaves it false.
            loading = true;

            AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
            loadStartTime = System.currentTimeMillis();
            loadedTime = 0L;
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatsTracker.logEventWithParam(context, "sdk100_mp_full_ad_load_exception", e.getMessage());
            }

            loading = false;
            e.printStackTrace();
        }
    }

    @Override
    public boolean show() {
        if (isReady()) {
            if (interstitial != null) {
                interstitial.show();
            }
            // Returns true whenever isReady() holds, which includes while shown is set.
            return true;
        }
        return false;
    }

    @Override
    public boolean isReady() {
        if (shown) {
            return true;
        }
        return !(interstitial == null || !interstitial.isReady()) && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        load();
    }

    public void destroyInterstitial() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }

        activity = null;
    }

    @Override
    public String getSlotId() {
        return "full_mp";
    }

    private class MopubAdListener implements MoPubInterstitial.InterstitialAdListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            loading = false;
            loadedTime = System.currentTimeMillis();
            logLoaded(MopubFullAd.this, loadedTime - loadStartTime);
            if (listener != null) {
                listener.onLoaded();
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            // Every failure ends the load and moves on through loadNextSerial(); nothing is
            // retried or stamped.
            loading = false;
            logLoadFail(MopubFullAd.this, errorCode.getIntCode());

            if (listener != null) {
                listener.onLoadFail();
            }
            loadNextSerial();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            shown = true;
            AdConfigLoader.fullAdShowing = true;
            if (listener != null) {
                listener.onShow(MopubFullAd.this);
            }
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            logClick(MopubFullAd.this);

            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            loadedTime = 0L;
            // shown is cleared before the optional reload, since load() returns while it is set.
            shown = false;
            AdConfigLoader.fullAdShowing = false;

            logClose(MopubFullAd.this);

            if (listener != null) {
                listener.onClose();
            }

            if (reloadOnDismiss) {
                if (listener != null) {
                    // The reload notice goes out before load(), which clears listener once the
                    // request starts.
                    listener.onReloadRequested(MopubFullAd.this);
                }
                load();
            }

            listener = null;
        }
    }
}
