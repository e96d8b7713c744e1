/*
 * Wraps a Facebook ads SDK NativeAd as a NativeAdBase. It loads the ad, copies its text and image
 * URLs into the shared fields, and forwards load, click and impression callbacks to the base
 * listener and logging helpers. reload builds a fresh NativeAd each time and starts it loading.
 * The adListener callbacks then finish the load, retrying a network failure once when retryEnabled
 * is set. Non-network failures are stamped into shared preferences under "placementId/errorCode",
 * and shouldSkipLoad reads those stamps against remote lock durations to hold back further loads.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.ad.util.AdUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.List;

import org.json.JSONObject;

public class FacebookNativeAd extends NativeAdBase {
    private String placementId;
    private NativeAd nativeAd;
    /**
     * Set true when reload starts and cleared by each callback path that ends a load; isLoading
     * reports it. It is volatile so reads from other threads see the latest value.
     */
    private volatile boolean loading = false;
    /**
     * Counts network-error retries. Only onAdLoaded sets it back to 0, so after one retry, later
     * network errors on this instance go straight to failure until a load succeeds.
     */
    private int loadRetryCount = 0;
    private boolean retryEnabled = true;
    /**
     * Fixed at construction from AdUtils.isFacebookInstalled. When false, reload creates no ad and
     * hands over to loadNextSerial.
     */
    private boolean adEnabled;

    public FacebookNativeAd(Context context, String placementId, boolean retryEnabled) {
        this.context = context;
        this.placementId = placementId;
        this.adEnabled = AdUtils.isFacebookInstalled(context);
        this.retryEnabled = retryEnabled;
    }

    /**
     * Callbacks come from the NativeAd built in reset. reload detaches this listener from the
     * previous ad first, so that ad's late callbacks are not delivered here.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            logLoadFail(FacebookNativeAd.this, error.getErrorCode());
            // A network error retries by calling load again, which builds a new NativeAd. It
            // returns early, so loading stays true and the listener hears nothing yet.
            if (error.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                // retry once
                if (loadRetryCount < 1 && retryEnabled) {
                    loadRetryCount++;
                    load();
                    return;
                }
            } else {
                // Any other error code is timestamped under "placementId/code", the same key
                // format shouldSkipLoad reads. Network errors are never stamped.
                AdUtils.getSharedPrefs(context).edit().putLong(getPid() + "/" + error.getErrorCode(), System.currentTimeMillis()).apply();
            }
            loading = false;
            if (listener != null) {
                listener.onLoadFail();
            }
            loadNextSerial();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loadRetryCount = 0;
            loadedTime = System.currentTimeMillis();
            logLoaded(FacebookNativeAd.this, loadedTime - loadStartTime);
            loading = false;
            // Bitmaps from the previous ad are dropped before bindAdData starts loading the new
            // ones.
            FacebookNativeAd.this.iconBitmap = null;
            FacebookNativeAd.this.imageBitmap = null;
            bindAdData();
            if (listener != null) {
                listener.onLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            logClick(FacebookNativeAd.this);
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Native ad impression
            logShowDefault(FacebookNativeAd.this);
        }
    };

    @Override
    public String getPid() {
        return placementId;
    }

    @Override
    public String getSlotId() {
        return "native_fb";
    }

    @Override
    public void load() {
        reload();
    }

    /**
     * Clears bitmaps, bitmap listeners and timings, then replaces nativeAd with a new SDK ad bound
     * to adListener.
     */
    private void reset() {
        iconBitmap = null;
        imageBitmap = null;
        iconListener = null;
        imageListener = null;
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(adListener);
        loadedTime = 0;
        loadStartTime = 0;
    }

    @Override
    public boolean show() {
        return false;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public boolean isReady() {
        // Ready only when the SDK reports the ad loaded and the base class's isExpired is false.
        return nativeAd != null && nativeAd.isAdLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerView(View view) {
        nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void registerViews(View container, List<View> clickableViews) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(container, clickableViews);
        }
    }

    @Override
    public void unregisterView() {
        nativeAd.unregisterView();
    }

    @Override
    public void reload() {
        try {
            loading = true;
            if (adEnabled) {
                if (null != nativeAd) {
                    // Detach the previous ad's view and listener before it is replaced.
                    nativeAd.unregisterView();
                    nativeAd.setAdListener(null);
                }

                reset();
                nativeAd.loadAd();
                AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
                // loadStartTime is taken after loadAd is called; onAdLoaded subtracts it to log
                // the load duration.
                loadStartTime = System.currentTimeMillis();
                loadedTime = 0;
            } else {
                loading = false;
                loadNextSerial();
            }
        } catch (Exception e) {
            // On an exception the load just ends: loading is cleared and a non-empty message is
            // logged, but neither the listener nor loadNextSerial is called.
            loading = false;
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatsTracker.logEventWithParam(context, "sdk100_fb_native_ad_load_exception", e.getMessage());
            }
        }
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    private void bindAdData() {
        title = nativeAd.getAdTitle();
        shortDesc = nativeAd.getAdBody();
        callToAction = nativeAd.getAdCallToAction();
        if (nativeAd.getAdIcon() != null) {
            iconUrl = nativeAd.getAdIcon().getUrl();
        }
        if (nativeAd.getAdCoverImage() != null) {
            imageUrl = nativeAd.getAdCoverImage().getUrl();
        }
        // The rating is always 5; nothing from the SDK ad is read for it.
        rating = 5;
        loadIconBitmap();
        loadImageBitmap();
    }

    /**
     * Returns true while the latest stamped error of a listed code is younger than its lock
     * seconds, taken from the "facebook" object of the "ad_load_error_limits" remote JSON. For
     * example, lock_secs_no_fill 300 and a no-fill stamp 120 s ago gives 120 < 300, so the load is
     * skipped. A missing lock key reads as 0, which cannot block unless the stamp lies in the
     * future.
     */
    @Override
    public boolean shouldSkipLoad() {
        JSONObject config = FirebaseConfigManager.getRemoteJson("ad_load_error_limits");
        if (config != null) {
            config = config.optJSONObject("facebook");
            if (config != null) {
                //LOAD_ERROR_FREQUENT_LOAD
                long errorTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE, 0);
                int lockSecs = config.optInt("lock_secs_frequent_load", 0);
                // Elapsed milliseconds are divided by 1000 with integer truncation before being
                // compared with seconds.
                if ((System.currentTimeMillis() - errorTime) / 1000 < lockSecs) {
                    return true;
                }

                //LOAD_ERROR_SERVER
                lockSecs = config.optInt("lock_secs_server_error", 0);
                errorTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.SERVER_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - errorTime) / 1000 < lockSecs) {
                    return true;
                }

                lockSecs = config.optInt("lock_secs_no_fill", 0);
                errorTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.NO_FILL_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - errorTime) / 1000 < lockSecs) {
                    return true;
                }

                //LOAD_ERROR_INTERNAL
                lockSecs = config.optInt("lock_secs_internal_error", 0);
                errorTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdError.INTERNAL_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - errorTime) / 1000 < lockSecs) {
                    return true;
                }
            }
        }

        return false;
    }
}
