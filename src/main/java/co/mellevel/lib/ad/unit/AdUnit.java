/*
 * Base class for ad units. Subclasses supply the slot id, pid, loading and showing, while this
 * class holds each unit's settings: placement, tag, cacheable flag, expiry and load mode. It sends
 * close, click, load, fail and show events to AdUtils logging, keyed by the unit's placement and
 * slot id. Expiry is measured from loadedTime, which subclasses set; zero means not loaded yet. In
 * the serial modes, loadNextSerial gets the placement's units from AdLoader and starts the unit
 * that follows this one.
 */
package co.mellevel.lib.ad.unit;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stats.StatsTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdUnit {
    public AdUnitListener listener;
    public enum LoadMode {SERIAL_LOAD, PARALLEL_LOAD, SERIAL_RELOAD, PARALLEL_RELOAD}
    public abstract String getSlotId();
    public abstract String getPid();
    public abstract boolean show();
    public abstract boolean isReady();
    public abstract boolean isLoading();
    public abstract void load();
    public abstract void reload();

    protected Context context;
    private String placement;
    protected long loadStartTime = 0;
    protected long loadedTime = 0;
    /**
     * A value of -1 means no expiry, unless isExpired fills in a default for certain ad types.
     */
    private long expireMillis = -1;
    /**
     * Defaults to parallel, and in parallel modes loadNextSerial does nothing.
     */
    private LoadMode loadMode = LoadMode.PARALLEL_LOAD;
    private String tag;

    private boolean cacheable = false;

    /**
     * Overridable hook that allows retries by default.
     */
    public boolean canRetry() {
        return true;
    }

    /**
     * loadNextSerial passes over units that return true here.
     */
    public boolean shouldSkipLoad() {
        return false;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    protected String getTag() {
        return tag;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setListener(AdUnitListener listener) {
        this.listener = listener;
    }

    protected void logClose(AdUnit ad) {
        AdUtils.logAdEvent(context, "sdk100_close_", ad.placement, ad.getSlotId());
    }

    protected void logClick(AdUnit ad) {
        AdUtils.logAdEvent(context, "sdk100_click_", ad.placement, ad.getSlotId());
    }

    /**
     * For example, 5 minutes becomes 300000 ms; zero or negative input resets to -1, meaning no
     * expiry.
     */
    public void setExpireMinutes(int minutes) {
        if (minutes > 0) {
            expireMillis = minutes * 60 * 1000L;
        } else {
            expireMillis = -1;
        }
    }

    public void setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
    }

    protected void logLoaded(AdUnit ad, long loadDuration) {
        Map<String, String> map = null;

        // A duration of -1 means none was measured, so no extras are sent; a timing bucket is
        // added only for US users, e.g. slot "abc" loading in 2500 ms gives "abc/US" -> "<=3s".
        if (loadDuration != -1 && TextUtils.equals("US", AdUtils.getCountryCode(context))) {
            map = new HashMap<>();
            map.put(getSlotId() + "/US", formatLoadTime(loadDuration));
        }

        AdUtils.logAdEventWithExtras(context, "sdk100_loaded_", ad.placement, ad.getSlotId(), map);
    }

    protected void logLoadFail(AdUnit ad, int errorCode) {
        AdUtils.logAdEventWithCode(context, "sdk100_loadFail_", ad.placement, ad.getSlotId(), errorCode);
    }

    protected void logShow(AdUnit ad, Map<String, String> extras) {
        // Counts every show under one shared event before logging the per-placement show.
        StatsTracker.logEvent(context, "sdk100_ad_show_all");

        AdUtils.logAdEventWithExtras(context, "sdk100_show_", ad.placement, ad.getSlotId(), extras);
    }

    protected void logShowDefault(AdUnit ad) {
        logShow(ad, null);
    }

    public boolean isExpired() {
        // The 30-minute default is written back into expireMillis, so it sticks until
        // setExpireMinutes is called again.
        if (expireMillis <= 0) {
            // these ad types expire after 30 minutes by default
            if (this instanceof FacebookFullAd
                    || this instanceof FacebookNativeAd) {
                expireMillis = 30 * 60 * 1000L;
            }
        }

        if (expireMillis <= 0) {
            return false;
        } else if (loadedTime == 0) {
            return false;
        }
        // For example, with the 30-minute default, a unit loaded 31 minutes ago is expired.
        return (System.currentTimeMillis() - loadedTime) >= expireMillis;
    }

    /**
     * For example, with units [A, B, C] and this unit A: in SERIAL_LOAD, B is loaded unless it is
     * already ready or loading, which stops the walk; if B is skipped, C is tried. In
     * SERIAL_RELOAD, the first later unit that is not skipped is reloaded. Each visited unit
     * inherits this load mode. If this slot is not in the list, nothing is loaded.
     */
    protected void loadNextSerial() {
        if (loadMode == LoadMode.SERIAL_LOAD || loadMode == LoadMode.SERIAL_RELOAD) {
            List<AdUnit> ads = AdLoader.getReadyAds(getPlacement());
            if (ads == null) return;
            boolean shouldLoad = false;
            for (AdUnit ad : ads) {
                if (shouldLoad) {
                    ad.setLoadMode(loadMode);
                    if (loadMode == LoadMode.SERIAL_LOAD) {
                        if (ad.isReady() || ad.isLoading()) {
                            break;
                        } else if (ad.shouldSkipLoad()) {
                            continue;
                        }
                        ad.load();
                        break;
                    }
                    if (loadMode == LoadMode.SERIAL_RELOAD) {
                        if (!ad.shouldSkipLoad()) {
                            ad.reload();
                            break;
                        }
                    }
                } else if (TextUtils.equals(ad.getSlotId(), getSlotId())) {
                    shouldLoad = true;
                }
            }
        }
    }

    @Override
    public String toString() {
        return getPlacement() + " / " + getSlotId() + " / id=" + getPid();
    }

    private String formatLoadTime(long loadDuration) {
        // Buckets are inclusive upper bounds: for example, 5000 ms gives "<=6s" and 9001 ms gives
        // ">9s".
        if (loadDuration <= 1000) {
            return "<=1s";
        }
        if (loadDuration <= 2000) {
            return "<=2s";
        }
        if (loadDuration <= 3000) {
            return "<=3s";
        }
        if (loadDuration <= 4000) {
            return "<=4s";
        }
        if (loadDuration <= 6000) {
            return "<=6s";
        }
        if (loadDuration <= 9000) {
            return "<=9s";
        }
        return ">9s";
    }
}
