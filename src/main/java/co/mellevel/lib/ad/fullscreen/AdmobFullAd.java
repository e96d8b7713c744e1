/*
 * Wraps a Google Mobile Ads interstitial as an AdUnit: load() requests an ad and logs the attempt,
 * the inner listener turns SDK callbacks into state changes, stats events and calls on the unit's
 * listener, and show() displays a loaded ad. The shown flag ties these together: once the ad
 * opens, load() and reload() do nothing and isReady() reports true until the close callback clears
 * it. A failed load either retries once or is time-stamped in shared preferences, and
 * shouldSkipLoad() reads those stamps against remotely configured lock times. When no retry
 * happens, the failure moves on through loadNextSerial().
 */
package co.mellevel.lib.ad.fullscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigLoader;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.cache.FirebaseConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdmobFullAd extends AdUnit {
    private String adUnitId;
    private InterstitialAd interstitialAd;
    /**
     * True from a load request until the SDK reports loaded or failed, or the request throws; a
     * pending retry keeps it true.
     */
    private boolean loading = false;
    /**
     * Retries made for the current load; only one is allowed, and a successful load sets it back
     * to zero.
     */
    private int retryCount = 0;
    /**
     * Set when the ad opens and cleared when it closes; while set, loads are refused and isReady()
     * reports true.
     */
    private boolean shown = false;
    private boolean reloadOnClose;

    public AdmobFullAd(Context context, String adUnitId, boolean reloadOnClose) {
        super();

        this.context = context;
        this.adUnitId = adUnitId;
        this.reloadOnClose = reloadOnClose;
        createAd();
    }

    /**
     * Swaps in a fresh SDK object wired to a new listener and zeroes the load state, so the
     * recreated ad starts clean.
     */
    private void createAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdmobAdListener());

        loading = false;
        loadedTime = 0L;
        loadStartTime = 0L;
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void load() {
        if (shown) {
            return;
        }

        // An expired ad gets a new SDK object before the next request.
        if (isExpired()) {
            createAd();
        }

        try {
            // loading is raised before the request so the catch block can lower it if loadAd
            // throws; any listener attached before this call is dropped and gets no callbacks for
            // this load.
            loading = true;
            listener = null;
            interstitialAd.loadAd(new AdRequest.Builder().build());

            String load_info = getTag();
            if (TextUtils.isEmpty(load_info)) {
                AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
            } else {
                Map<String, String> params = new HashMap<>();
                // The tag gets a suffix chosen by isCacheable(); for example tag "splash" on a
                // cacheable unit is logged as "splash_admob_vpn".
                if (isCacheable()) {
                    params.put("load_info", load_info + "_admob_vpn");
                } else {
                    params.put("load_info", load_info + "_admob_normal");
                }

                AdUtils.logAdEventWithExtras(context, "sdk100_load_", getPlacement(), getSlotId(), params);
            }
            // onAdLoaded subtracts this start time, so a load started at 1000 ms and finished at
            // 3500 ms is logged as taking 2500 ms.
            loadStartTime = System.currentTimeMillis();
            loadedTime = 0L;
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatsTracker.logEventWithParam(context, "sdk100_admob_full_ad_load_exception", e.getMessage());
            }

            loading = false;
        }
    }

    @Override
    public boolean show() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isReady() {
        if (shown) {
            return true;
        }
        // Ready means the SDK object exists, reports a loaded ad and isExpired() is false.
        return !(interstitialAd == null || !interstitialAd.isLoaded()) && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        if (shown) {
            return;
        }

        // Unlike load(), reload always starts from a new SDK object, even when the current ad has
        // not expired.
        createAd();
        load();
    }

    // Skips loading while a recently recorded error is still inside its configured lock time.
    @Override
    public boolean shouldSkipLoad() {
        JSONObject jsonObject = FirebaseConfigManager.getRemoteJson("ad_load_error_limits");
        if (jsonObject != null) {
            JSONObject adObject = jsonObject.optJSONObject("admob");
            if (adObject != null) {
                int lockS;
                long lastTime;

                // Each check compares whole elapsed seconds since the stored error time with its
                // lock: with lock_secs_no_fill of 60 and a no-fill stored 30.9 s ago, 30 < 60 so
                // the load is skipped. A missing lock reads as 0, which never skips while the
                // clock moves forward.
                lockS = adObject.optInt("lock_secs_no_fill", 0);
                // The key is the unit id, a slash and the numeric error code, matching the stamps
                // written in onAdFailedToLoad.
                lastTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdRequest.ERROR_CODE_NO_FILL, 0L);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockS) {
                    return true;
                }

                lockS = adObject.optInt("lock_secs_internal_error", 0);
                lastTime = AdUtils.getSharedPrefs(context).getLong(getPid() + "/" + AdRequest.ERROR_CODE_INTERNAL_ERROR, 0L);
                if ((System.currentTimeMillis() - lastTime) / 1000 < lockS) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getSlotId() {
        return "full_admob";
    }

    private class AdmobAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            // shown must be cleared before the reload below, since load() returns at once while it
            // is set.
            loadedTime = 0L;
            shown = false;
            // Static flag shared with the Facebook and MoPub units, set on open and cleared on
            // close.
            AdConfigLoader.fullAdShowing = false;

            logClose(AdmobFullAd.this);

            if (listener != null) {
                listener.onClose();
            }

            if (reloadOnClose) {
                // The reload notice goes out before load(), which clears listener.
                if (listener != null) {
                    listener.onReloadRequested(AdmobFullAd.this);
                }
                load();
            }

            listener = null;
        }

        @Override
        public void onAdFailedToLoad(int error) {
            try {
                logLoadFail(AdmobFullAd.this, error);

                // Network and invalid-request errors get one retry; other errors are recorded for the load lock.
                if (error != AdRequest.ERROR_CODE_NETWORK_ERROR && error != AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    // The stamp lets shouldSkipLoad() hold off later loads until the configured
                    // lock for this error code has passed.
                    AdUtils.getSharedPrefs(context).edit().putLong(getPid() + "/" + error, System.currentTimeMillis()).apply();
                } else {
                    // At most one retry, and none on devices matched by the named ban config;
                    // returning early keeps loading true and reports no failure.
                    if (retryCount < 1 && !AdConfigLoader.isBannedByDevice("admob_full_ad_ban_reload_config")) {
                        retryCount++;
                        load();
                        return;
                    }
                }

                // Reached when no retry happens: the load ends, the listener hears of the failure
                // and the next unit in the serial chain is tried.
                loading = false;
                if (listener != null) {
                    listener.onLoadFail();
                }
                loadNextSerial();
            } catch (OutOfMemoryError e) {
                // An out-of-memory error here is absorbed by calling AdLoader.clearAds() instead
                // of propagating.
                AdLoader.clearAds();
            }
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the app from the ad is what this unit counts as a click.
            logClick(AdmobFullAd.this);

            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onAdLoaded() {
            loadedTime = System.currentTimeMillis();
            logLoaded(AdmobFullAd.this, loadedTime - loadStartTime);
            retryCount = 0;
            loading = false;
            if (listener != null) {
                listener.onLoaded();
            }
        }

        @Override
        public void onAdOpened() {
            shown = true;
            AdConfigLoader.fullAdShowing = true;

            // Show events carry the same load_info suffix as the load event, so loads and shows
            // can be matched.
            String load_info = getTag();
            if (TextUtils.isEmpty(load_info)) {
                logShowDefault(AdmobFullAd.this);
            } else {
                Map<String, String> params = new HashMap<>();
                if (isCacheable()) {
                    params.put("load_info", load_info + "_admob_vpn");
                } else {
                    params.put("load_info", load_info + "_admob_normal");
                }

                logShow(AdmobFullAd.this, params);
            }

            if (listener != null) {
                listener.onShow(AdmobFullAd.this);
            }
        }
    }
}
