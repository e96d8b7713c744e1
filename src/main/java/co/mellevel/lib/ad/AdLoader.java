/*
 * Loads and hands out ads grouped by placement name, from a configuration read into a static map
 * that every loader shares. initAds (or init) must run with an Activity before load can do
 * anything, and it also passes the native ad ids it finds to DuAdNetwork.init on the main thread.
 * A Builder sets up one load request, and load walks that placement's ad units in order, filtering
 * by slot id and starting loads one at a time or all at once. fetchAd, getAvailableAd and the
 * getReady methods then return units from the same map, logging show and no-ad events at most once
 * per 20 seconds per placement unless load clears the timestamps.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.fullscreen.MopubFullAd;
import co.mellevel.lib.ad.nativead.AdMobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAdWrapper;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.stats.StatsTracker;

import com.duapps.ad.base.DuAdNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {
    /**
     * Last log time per key, where the key is the placement plus "_ad_show" or "_no_ad_show";
     * every read and write synchronizes on the map itself, because the static loggers and load all
     * touch it.
     */
    private static final Map<String, Long> lastShowTimes = new HashMap<>();
    private String placement;
    private boolean reload;
    private List<String> includeIds;
    private List<String> excludeIds;
    private boolean parallel;
    private boolean cacheable;
    private String tag;
    private boolean autoRefresh;
    private Context context;
    /**
     * Maps a placement name to its ad units. It is null until the first initAds, initAds replaces
     * it whole, and clearAds empties it.
     */
    private static volatile HashMap<String, AdPlacement> adGroups;

    /**
     * When initAds is asked to check for changes and this text equals the current remote JSON
     * text, the rebuild is skipped.
     */
    static String lastConfig;
    /**
     * The file name last passed to initAds, reused when load has to initialize on its own; a null
     * or empty value falls back to the meta-data or the default name.
     */
    private static String configName;
    /**
     * True only while initAds walks the placements, and clearAds returns without clearing anything
     * while it is set.
     */
    private static volatile boolean loading = false;

    private AdLoader(Builder builder) {
        context = builder.context;
        placement = builder.placement;
        reload = builder.reload;
        includeIds = builder.includeIds;
        excludeIds = builder.excludeIds;
        parallel = builder.parallel;
        cacheable = builder.cacheable;
        tag = builder.tag;
        autoRefresh = builder.autoRefresh;
    }

    /**
     * In serial mode the loop stops at the first unit that is not skipped, whether it started a
     * load or a reload or found the unit already ready or loading; in parallel mode every unit is
     * visited. Example, serial with units A (skipped), B (ready) and C: A is passed over, B is
     * left as it is, and the loop breaks before reaching C.
     */
    public void load() {
        // Without a config only an Activity context can build one, because initAds throws for any
        // other context, so other callers get no load.
        if (adGroups == null) {
            if (!(context instanceof Activity)) {
                return;
            }
            init(context, configName);
        }

        AdPlacement adPlacement = adGroups.get(placement);
        if (adPlacement == null) return;

        if (!adPlacement.isEnable()) return;

        List<AdUnit> ads = adPlacement.getAds();

        for (AdUnit ad : ads) {
            ad.setPlacement(placement);
            boolean match = false;
            // An include list wins over an exclude list: when both are set, only the include list
            // filters the units.
            if (includeIds != null && !includeIds.isEmpty()) {
                for (String id : includeIds) {
                    if (TextUtils.equals(ad.getSlotId(), id)) {
                        match = true;
                        break;
                    }
                }
                if (!match) continue;
            } else if (excludeIds != null && !excludeIds.isEmpty()) {
                for (String id : excludeIds) {
                    if (TextUtils.equals(ad.getSlotId(), id)) {
                        match = true;
                        break;
                    }
                }
                if (match) continue;
            }

            if (reload) {
                if (parallel) {
                    ad.setLoadMode(AdUnit.LoadMode.PARALLEL_RELOAD);
                } else {
                    ad.setLoadMode(AdUnit.LoadMode.SERIAL_RELOAD);
                }
            } else {
                if (parallel) {
                    ad.setLoadMode(AdUnit.LoadMode.PARALLEL_LOAD);
                } else {
                    ad.setLoadMode(AdUnit.LoadMode.SERIAL_LOAD);
                }
            }

            // In reload mode every unit that is not skipped is reloaded, whether or not it is
            // already ready.
            if (reload) {
                if (ad.shouldSkipLoad()) {
                    continue;
                } else {
                    ad.setTag(tag);
                    ad.setCacheable(cacheable);
                    ad.reload();
                }

                if (parallel) {
                    continue;
                }
            } else if (ad.shouldSkipLoad()) {
                continue;
            } else if (!ad.isReady() && !ad.isLoading()) {
                ad.setTag(tag);
                ad.setCacheable(cacheable);
                ad.load();

                if (parallel) {
                    continue;
                }
            } else {
                // A unit that is already ready or loading is reloaded only when auto refresh is
                // on, the request asks for caching the unit does not have yet, and the unit allows
                // a retry.
                if (autoRefresh && cacheable && !ad.isCacheable() && ad.canRetry()) {
                    ad.setTag(tag);
                    ad.setCacheable(cacheable);
                    ad.reload();
                }
                if (parallel) {
                    continue;
                }
            }

            break;
        }

        // Clearing both timestamps lets the next show-expected and no-ad events be logged at once
        // instead of waiting out the 20 second window.
        synchronized (lastShowTimes) {
            lastShowTimes.remove(placement + "_no_ad_show");
            lastShowTimes.remove(placement + "_ad_show");
        }
    }

    public static synchronized void init(Context context, String configFileName) {
        initAds(context, configFileName, false);
    }

    /**
     * Synchronized on the class together with init, so two configurations are never built at the
     * same time. A null context is ignored and a non-Activity context throws, since the Activity
     * is handed to full-screen ads and used to reach the UI thread.
     */
    public static synchronized void initAds(Context context, String configFileName, boolean checkIfModified) {
        if (context == null) return;

        if (!(context instanceof Activity)) {
            throw new IllegalStateException("context must be an instance of Activity");
        }

        final Context appContext = context.getApplicationContext();
        // The name comes from the argument first, then the manifest meta-data key_ad_config, then
        // vpn_proxy. It is used as is for the local config and with ".json" appended for the
        // remote lookup.
        String localConfigName = "vpn_proxy";
        if (!TextUtils.isEmpty(configFileName)) {
            localConfigName = configFileName;
        } else {
            String meta = AdUtils.getMetaData(context, "key_ad_config");
            if (!TextUtils.isEmpty(meta)) {
                localConfigName = meta;
            }
        }

        // The rebuild is skipped only when a change check is asked for, a non-empty config is
        // already loaded and the remote JSON text for the name equals lastConfig; a missing remote
        // JSON falls through to a full reload.
        if (checkIfModified && adGroups != null && !adGroups.isEmpty() && !TextUtils.isEmpty(lastConfig)) {
            JSONObject json = FirebaseConfigManager.getJson(localConfigName + ".json");
            if (json != null && TextUtils.equals(lastConfig, json.toString())) {
                return;
            }
        }

        adGroups = AdConfigLoader.getInstance(appContext).loadConfig(appContext, localConfigName);

        AdConfigLoader.getInstance(appContext).setMopubFullAdsActivity((Activity) context);

        loading = true;
        // Stores the argument, not the resolved name, so a later self-initialization in load
        // resolves the name again.
        configName = configFileName;

        final JSONObject jsonObject = new JSONObject();
        JSONArray nativeArr = new JSONArray();

        for (AdPlacement placement : adGroups.values()) {
            List<AdUnit> adUnits = placement.getAds();
            for (AdUnit ad : adUnits) {
                ad.setPlacement(placement.getPlacementName());
                // Each DuNativeAdWrapper adds its pid, with its extras under "fbids"; a unit whose
                // JSON fails is logged and left out, and the rest still go in.
                if (ad instanceof DuNativeAdWrapper) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("pid", ad.getPid());
                        json.put("fbids", ((DuNativeAdWrapper) ad).getExtras());
                        nativeArr.put(json);
                    } catch (Exception e) {
                        StatsTracker.logEvent(appContext, "sdk100_du_json_exception");
                    }
                }
            }
        }
        loading = false;

        // With no native units there is no DuAdNetwork.init call.
        if (nativeArr.length() > 0) {
            try {
                jsonObject.put("native", nativeArr);
                // DuAdNetwork.init runs on the main thread: directly when already there, otherwise
                // posted through the Activity.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    DuAdNetwork.init(appContext, jsonObject.toString());
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DuAdNetwork.init(appContext, jsonObject.toString());
                        }
                    });
                }
            } catch (JSONException e) {
                StatsTracker.logEvent(appContext, "sdk100_du_json_exception");
            }
        }
    }


    /**
     * Always logs a show-expected event; logShow here only decides whether a no-ad event is logged
     * when nothing is ready.
     */
    public static AdUnit fetchAd(Context context, String placement, boolean logShow) {
        return getAvailableAd(context, placement, true, logShow);
    }

    /**
     * Returns the first ready unit in configured order, or null when there is no map, the
     * placement is unknown or no unit is ready. Unlike getReadyAds, it does not check whether the
     * placement is enabled.
     */
    public static AdUnit getAvailableAd(Context context, String placement, boolean logShowExpected,
                                        boolean logNoAdShow) {
        if (adGroups != null && adGroups.containsKey(placement)) {
            if (logShowExpected) {
                logShowExpected(context, placement);
            }

            AdPlacement adPlacement = adGroups.get(placement);
            ArrayList<AdUnit> adUnits = adPlacement.getAds();

            for (AdUnit ad : adUnits) {
                ad.setPlacement(placement);
                if (ad.isReady()) {
                    return ad;
                }
            }

            if (logNoAdShow) {
                logNoAdShow(context, placement, adUnits);
            }
        }
        return null;
    }

    public static AdUnit getAd(Context context, String placement) {
        return fetchAd(context, placement, true);
    }

    private static void logNoAdShow(Context context, String placement, ArrayList<AdUnit> adUnits) {
        synchronized (lastShowTimes) {
            Long lastTime = lastShowTimes.get(placement + "_no_ad_show");
            // Example: a no-ad log at 0 s blocks another until more than 20 000 ms have passed, so
            // a call at 15 s logs nothing and one at 21 s logs again. Each unit gets its own
            // event, with the reason checked in the order loading, cache_expired, error.
            if (lastTime == null || System.currentTimeMillis() - lastTime > 20 * 1000) {
                for (AdUnit ad : adUnits) {
                    ad.setPlacement(placement);
                    if (ad.isLoading()) {
                        AdUtils.logNoAdEvent(context, "sdk100_no_ad_show_", placement, ad.getSlotId(), "loading");
                    } else if (ad.isExpired()) {
                        AdUtils.logNoAdEvent(context, "sdk100_no_ad_show_", placement, ad.getSlotId(), "cache_expired");
                    } else {
                        AdUtils.logNoAdEvent(context, "sdk100_no_ad_show_", placement, ad.getSlotId(), "error");
                    }
                }

                lastShowTimes.put(placement + "_no_ad_show", System.currentTimeMillis());
            }
        }
    }

    private static void logShowExpected(Context context, String placement) {
        synchronized (lastShowTimes) {
            Long lastTime = lastShowTimes.get(placement + "_ad_show");
            if (lastTime == null || System.currentTimeMillis() - lastTime > 20 * 1000) {
                StatsTracker.logEvent(context, "sdk100_show_expected_" + placement);
                lastShowTimes.put(placement + "_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * Matches both slot id and readiness, and returns null when the placement is unknown or no
     * ready unit has that id.
     */
    public static AdUnit getReadyAd(String placement, String slotId) {
        if (adGroups != null && adGroups.containsKey(placement)) {
            AdPlacement adPlacement = adGroups.get(placement);
            List<AdUnit> ads = adPlacement.getAds();

            for (AdUnit ad : ads) {
                ad.setPlacement(placement);
                if (TextUtils.equals(slotId, ad.getSlotId()) && ad.isReady()) {
                    return ad;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Three results: null for no config or an unknown placement, a new empty list for a disabled
     * placement, and otherwise every unit of the placement, ready or not.
     */
    public static List<AdUnit> getReadyAds(String placement) {
        if (adGroups != null && adGroups.containsKey(placement)) {
            AdPlacement adPlacement = adGroups.get(placement);

            if (!adPlacement.isEnable()) return new ArrayList<>();

            ArrayList<AdUnit> ads = adPlacement.getAds();
            for (AdUnit ad : ads) {
                ad.setPlacement(placement);
            }
            return ads;
        }
        return null;
    }

    /**
     * Releases each cached unit through releaseAd before emptying AdConfigLoader.adCache, then
     * empties the placement map, so the lookups here find nothing until initAds runs again.
     */
    public static void clearAds() {
        if (loading) return;

        if (AdConfigLoader.adCache != null && !AdConfigLoader.adCache.isEmpty()) {
            Set<Map.Entry<String, AdUnit>> set = AdConfigLoader.adCache.entrySet();

            for (Map.Entry<String, AdUnit> entry : set) {
                releaseAd(entry.getValue());
            }

            AdConfigLoader.adCache.clear();
        }

        if (adGroups != null && !adGroups.isEmpty()) {
            adGroups.clear();
        }
    }

    /**
     * Destroys the unit through the teardown call of its own type; a unit of any other type is
     * left untouched.
     */
    static void releaseAd(AdUnit ad) {
        if (ad instanceof AdMobNativeAd) {
            ((AdMobNativeAd) ad).destroyAd(true);
        } else if (ad instanceof FacebookFullAd) {
            ((FacebookFullAd) ad).destroyAd();
        } else if (ad instanceof DuNativeAdWrapper) {
            ((DuNativeAdWrapper) ad).destroyAd();
        } else if (ad instanceof MoPubNativeAd) {
            ((MoPubNativeAd) ad).destroyAd();
        } else if (ad instanceof MopubFullAd) {
            ((MopubFullAd) ad).destroyInterstitial();
        }
    }

    public static class Builder {
        private Context context;
        private String placement;
        private boolean reload;
        private List<String> includeIds;
        private List<String> excludeIds;
        private boolean parallel;
        private boolean cacheable;
        private String tag;
        private boolean autoRefresh;

        /**
         * Defaults: a first load rather than a reload, run in parallel, not cached, no auto
         * refresh and no slot filter.
         */
        public Builder(Context context) {
            this.context = context;
            this.reload = false;
            this.parallel = true;
            this.cacheable = false;
            this.autoRefresh = false;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Builder setReload(boolean reload) {
            this.reload = reload;
            return this;
        }

        /**
         * A call with no ids changes nothing; a non-empty call replaces any include list and drops
         * the exclude list.
         */
        public Builder setIncludeIds(String... ids) {
            if (ids.length > 0) {
                excludeIds = null;
                includeIds = new ArrayList<>();
                Collections.addAll(includeIds, ids);
            }
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

}
