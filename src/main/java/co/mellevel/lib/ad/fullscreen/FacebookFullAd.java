/*
 * Wraps an Audience Network interstitial as an AdUnit with the same load, show and callback flow
 * as the AdMob unit, but only when AdUtils reports the Facebook app installed; otherwise load()
 * passes straight to loadNextSerial(). The listener records timing, logs events, updates the
 * shared full-ad-showing flag and forwards to the unit's listener. Network errors get one retry,
 * other errors are stamped in shared preferences, and shouldSkipLoad() checks four of those codes
 * against remote lock times. The SDK object is built once in the constructor and reused by
 * reload(); destroyAd() releases it.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigLoader;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.cache.FirebaseConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONObject;

public class FacebookFullAd extends AdUnit {
    /**
     * Decided once in the constructor; a later install or removal of the app is not seen by this
     * instance.
     */
    private boolean enabled;
    private String placementId;
    private InterstitialAd interstitialAd;
    private boolean loading = false;
    private int retryCount = 0;
    private boolean shown = false;
    private boolean reloadOnDismiss;

    public FacebookFullAd(Context context, String placementId, boolean reloadOnDismiss) {
        super();
        this.context = context;
        this.placementId = placementId;
        this.enabled = AdUtils.isFacebookInstalled(context);
        this.reloadOnDismiss = reloadOnDismiss;

        createAd();
    }

    private void createAd() {
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(new FacebookAdListener());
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
        if (shown) {
            return;
        }

        if (enabled) {
            try {
                // loading rises before the request so a throw can lower it, and any listener
                // attached earlier is dropped.
                loading = true;
                listener = null;
                interstitialAd.loadAd();

                // Load events here carry no load_info extras, unlike the AdMob unit.
                AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
                // onAdLoaded subtracts this start time to log how long the load took.
                loadStartTime = System.currentTimeMillis();
                loadedTime = 0L;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatsTracker.logEventWithParam(context, "sdk100_fb_full_ad_load_exception", e.getMessage());
                }

                loading = false;
            }
        } else {
            // Without the app the unit never requests; it hands the turn to the next unit in the
            // serial chain.
            loadNextSerial();
        }
    }

    @Override
    public boolean show() {
        // isReady() is checked first, and an exception from the SDK's show() is logged and turned
        // into false.
        if (isReady()) {
            try {
                interstitialAd.show();
                return true;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatsTracker.logEventWithParam(context, "sdk101_fb_full_ad_show_exception", e.getMessage());
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isReady() {
        if (shown) {
            return true;
        }
        // Ready means the SDK object exists, reports a loaded ad and isExpired() is false.
        return !(interstitialAd == null || !interstitialAd.isAdLoaded()) && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // Reuses the existing SDK object instead of building a new one.
        load();
    }

    // Skips loading while a recently recorded error is still inside its configured lock time.
    @Override
    public boolean shouldSkipLoad() {
        JSONObject jsonObject = FirebaseConfigManager.getRemoteJson("ad_load_error_limits");
        if (jsonObject != null) {
            JSONObject fbObject = jsonObject.optJSONObject("facebook");
            if (fbObject != null) {
                long lockS;
                long lastTime;

                // Four error codes are checked in turn, each with its own lock from the facebook
                // object; the first whose whole elapsed seconds since its stamp fall under its
                // lock skips the load. With lock_secs_server_error of 120 and a server error
                // stamped 45 s ago, 45 < 120 and the load is skipped. lockS is read with optInt,
                // so a missing lock gives 0 and never skips.
                lastTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE, 0L);
                lockS = fbObject.optInt("lock_secs_frequent_load", 0);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockS) {
                    return true;
                }

                lastTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.SERVER_ERROR_CODE, 0L);
                lockS = fbObject.optInt("lock_secs_server_error", 0);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockS) {
                    return true;
                }

                lastTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.NO_FILL_ERROR_CODE, 0L);
                lockS = fbObject.optInt("lock_secs_no_fill", 0);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockS) {
                    return true;
                }

                lastTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.INTERNAL_ERROR_CODE, 0L);
                lockS = fbObject.optInt("lock_secs_internal_error", 0);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockS) {
                    return true;
                }
            }
        }
        return false;
    }

    public void destroyAd() {
        if (interstitialAd != null) {
            // Releases the SDK ad; nothing in this class builds a replacement afterwards.
            interstitialAd.destroy();
        }
    }

    @Override
    public String getSlotId() {
        return "full_fb";
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    private class FacebookAdListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Display sets shown and the shared static flag, but the show event itself is logged
            // in onLoggingImpression.
            shown = true;
            AdConfigLoader.fullAdShowing = true;
            if (listener != null) {
                listener.onShow(FacebookFullAd.this);
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            loadedTime = 0L;
            // shown is cleared before the optional reload, since load() refuses while it is set;
            // the reload notice goes out before load(), which drops listener.
            shown = false;
            AdConfigLoader.fullAdShowing = false;

            logClose(FacebookFullAd.this);

            if (listener != null) {
                listener.onClose();
            }

            if (reloadOnDismiss) {
                if (listener != null) {
                    listener.onReloadRequested(FacebookFullAd.this);
                }

                load();
            }

            listener = null;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            logLoadFail(FacebookFullAd.this, adError.getErrorCode());

            // Network errors get one retry; other errors are recorded for the load lock.
            if (adError.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                // Only one network retry; returning keeps loading true and reports no failure.
                if (retryCount < 1) {
                    retryCount++;
                    load();
                    return;
                }
            } else {
                // The key is the placement id, a slash and the error code; shouldSkipLoad() reads
                // four such keys, so stamps for other codes are written but not checked there.
                AdUtils.getSharedPrefs(context).edit().putLong(getPid() + "/" + adError.getErrorCode(), System.currentTimeMillis()).apply();
            }

            // Reached when no retry happens: the load ends, the listener hears of the failure and
            // the next unit is tried.
            loading = false;
            if (listener != null) {
                listener.onLoadFail();
            }
            loadNextSerial();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loadedTime = System.currentTimeMillis();
            logLoaded(FacebookFullAd.this, loadedTime - loadStartTime);

            // A success resets the retry budget for the next failure.
            retryCount = 0;
            loading = false;
            if (listener != null) {
                listener.onLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            logClick(FacebookFullAd.this);

            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The show event is logged when the SDK records an impression, with no load_info
            // extras.
            logShowDefault(FacebookFullAd.this);
        }
    }
}
