/*
 * Builds the app's ad placements from a remote JSON config. loadConfig reads the "ad_placement"
 * section and resolves each placement's listed slot names against "id_config". It picks the ad id
 * for the user's group, then creates or reuses one ad unit per id from the static adCache. A
 * per-process random bucket from 0 to 99 decides both the mixed-id group and which ratio-weighted
 * unit a placement keeps. init must run before loadConfig so the first-launch time that separates
 * new from old users is stored. Helpers gate units by device bans and a stored MoPub status, and
 * pass an Activity to, or destroy, cached MoPub interstitials.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.ad.admob.AdmobRewardedVideo;
import co.mellevel.lib.ad.fullscreen.AdmobFullAd;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.fullscreen.MopubFullAd;
import co.mellevel.lib.ad.nativead.AdMobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAdWrapper;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 从远端获取广告的配置信息，并初始化广告位
 */
public class AdConfigLoader {
    /**
     * Set by loadConfig to "newUser" or "oldUser" from the stored first-launch time; it holds
     * "newUser" until then.
     */
    public static String userType = "newUser";
    private static AdConfigLoader instance;
    private static String prefsName = "app.prefs";
    private static String firstLaunchKey = "first_launch_time";
    /**
     * Holds the last JSON loaded by loadConfig; getPlacementNames reads it, so it must be set
     * before that call.
     */
    private static JSONObject remoteConfig;
    /**
     * Holds ad units keyed by the id they were created for. It is shared across every loadConfig
     * call, so a repeated load reuses existing units instead of building new ones.
     */
    static HashMap<String, AdUnit> adCache = new HashMap<>();
    public static boolean fullAdShowing = false;
    /**
     * Fixed for the life of the process and compared with mix_ratio and with the summed
     * placement_ratio values, so a ratio of 30 covers buckets 0 to 29.
     */
    private static int userBucket;

    static {
        userBucket = new Random(System.currentTimeMillis()).nextInt(100);
    }

    /**
     * Creates the singleton with the default prefs name and key if init has not run yet, so a
     * caller wanting custom names must call init before this.
     */
    public static synchronized AdConfigLoader getInstance(Context context) {
        if (instance == null) {
            initDefault(context);
        }

        return instance;
    }

    public static void initDefault(Context context) {
        init(context, null, null);
    }

    /**
     * Only the first call has any effect. It fixes the prefs name and first-launch key, with null
     * or empty arguments keeping the defaults, and records the first-launch time if none is
     * stored. It also sets analytics user properties for user age, app version code and SDK level.
     */
    public static synchronized void init(Context context, String psn, String fln) {
        if (instance == null) {
            instance = new AdConfigLoader();
            if (!TextUtils.isEmpty(psn)) {
                prefsName = psn;
            }
            if (!TextUtils.isEmpty(fln)) {
                firstLaunchKey = fln;
            }
            Context appContext = context.getApplicationContext();
            long firstTime = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(firstLaunchKey, 0);
            // A stored 0 means no launch was recorded yet, so the current time becomes the
            // first-launch time and is saved.
            if (firstTime == 0) {
                firstTime = System.currentTimeMillis();
                appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(firstLaunchKey, firstTime).apply();
            }

            // 首次启动4天内视为新用户
            boolean newUser = System.currentTimeMillis() - firstTime < 345600000L;
            // For example, a first launch 5 days ago gives a difference of about 432000000 ms,
            // which is not below 345600000, so the property is "old".
            if (newUser) {
                FirebaseAnalytics.getInstance(appContext).setUserProperty("ad_user", "fresh");
            } else {
                FirebaseAnalytics.getInstance(appContext).setUserProperty("ad_user", "old");
            }
            FirebaseAnalytics.getInstance(appContext).setUserProperty("version_code", String.valueOf(VpnUtils.getAppVersionCode(appContext)));
            FirebaseAnalytics.getInstance(appContext).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        }
    }

    /**
     * Returns the keys of the "ad_placement" object in remoteConfig, or an empty list when that
     * object is missing.
     */
    private ArrayList<String> getPlacementNames() {
        JSONObject adPlacement = remoteConfig.optJSONObject("ad_placement");
        return toStringList(adPlacement);
    }

    /**
     * 加载广告位的配置
     *
     * @param context       上下文
     * @param cacheFileName 配置名，不含.json后缀
     * @return 广告位名称到广告位配置的映射
     */
    HashMap<String, AdPlacement> loadConfig(Context context, String cacheFileName) {
        // Recomputes new-user status from the same stored time as init. A missing value reads as
        // 0, which makes the difference huge, so the user counts as old.
        long firstLaunchTime = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(firstLaunchKey, 0L);
        boolean newUser = System.currentTimeMillis() - firstLaunchTime < 345600000L;
        userType = newUser ? "newUser" : "oldUser";

        HashMap<String, AdPlacement> placements = new HashMap<>();
        // Replaces the shared remoteConfig; an absent or unreadable file yields an empty map plus
        // a stats event.
        remoteConfig = FirebaseConfigManager.getJson(cacheFileName + ".json");
        if (remoteConfig == null) {
            StatsTracker.logEvent(context, "sdk101_remote_config_json_empty");
            return placements;
        }

        AdLoader.lastConfig = remoteConfig.toString();

        JSONObject adPlacement = remoteConfig.optJSONObject("ad_placement");
        JSONObject adSdkId = remoteConfig.optJSONObject("id_config");
        // Both sections are required: placements list slot names, and id_config maps each name to
        // its type and ids.
        if (adPlacement == null || adSdkId == null) {
            return placements;
        }

        for (String placementName : getPlacementNames()) {
            JSONObject placementConfig = adPlacement.optJSONObject(placementName);
            if (placementConfig == null) {
                continue;
            }

            ArrayList<AdUnit> ads = new ArrayList<>();
            AdPlacement placement = new AdPlacement();
            placement.setPlacementName(placementName);
            // A placement is enabled when "enable" is absent.
            placement.setEnable(placementConfig.optBoolean("enable", true));
            try {
                JSONArray configSlotIds = placementConfig.optJSONArray("config");
                boolean isAutoReload = placementConfig.optBoolean("auto_reload", false);
                // A placement without a "config" array is still returned, with an empty ad list.
                if (configSlotIds == null || configSlotIds.length() == 0) {
                    placement.setAds(ads);
                    placements.put(placementName, placement);
                    continue;
                }

                int passedRatio = 0;
                for (int i = 0; i < configSlotIds.length(); i++) {
                    // Slot names missing from id_config are skipped. An exception here or later in
                    // the loop jumps to the catch below.
                    JSONObject config = adSdkId.optJSONObject(configSlotIds.getString(i));
                    if (config == null) {
                        continue;
                    }

                    String type = config.optString("type");
                    String id = config.optString("id");
                    String freshId = config.optString("fresh_id");
                    String mixId = config.optString("mix_id");
                    String mixFreshId = config.optString("mix_fresh_id");
                    // mix_ratio defaults to 0, which no bucket is below, so mixed ids apply only
                    // when the config sets a ratio.
                    int mixRatio = config.optInt("mix_ratio", 0);
                    int validMinutes = config.optInt("cached_mins", -1);
                    // 命中混合分组时改用mix id，新用户则用mix fresh id（没有时用mix id）
                    if (userBucket < mixRatio) {
                        if (!TextUtils.isEmpty(mixId)) {
                            id = mixId;
                            if (!TextUtils.isEmpty(mixFreshId)) {
                                freshId = mixFreshId;
                            } else {
                                freshId = mixId;
                            }
                        }
                    }
                    // The fresh id, possibly replaced above, is used for new users only when it is
                    // non-empty.
                    if (newUser && !TextUtils.isEmpty(freshId)) {
                        id = freshId;
                    }

                    // 按placement_ratio累加比例，只有命中的一个广告单元生效，其余从缓存中释放
                    int ratio = config.optInt("placement_ratio", 100);
                    // Units with ratio 100, the default, are always kept. For the others, ratios
                    // add up in list order until the bucket falls below the sum. With ratios 30
                    // and 70 and bucket 45, the first sum is 30, so that unit is skipped and its
                    // cached instance released. The second sum is 100, so that unit is kept and
                    // passedRatio becomes -1, which skips every later ratio unit. If no sum
                    // exceeds the bucket, none of these units is kept.
                    if (ratio != 100) {
                        if (passedRatio == -1) {
                            continue;
                        } else {
                            passedRatio += ratio;
                            if (userBucket >= passedRatio) {
                                AdUnit unit = adCache.remove(id);
                                if (unit != null) {
                                    AdLoader.releaseAd(unit);
                                }
                                continue;
                            } else {
                                passedRatio = -1;
                            }
                        }
                    }

                    AdUnit adUnit = null;
                    // Each case reuses the cached unit for the id or creates and caches a new one.
                    // An unlisted type, or a case whose gate fails, leaves adUnit null and adds
                    // nothing.
                    switch (type) {
                        case "full_admob":
                            adUnit = getCachedAd(id);
                            if (adUnit == null) {
                                adUnit = new AdmobFullAd(context, id, isAutoReload);
                                adCache.put(id, adUnit);
                            }
                            break;
                        case "full_fb":
                            adUnit = getCachedAd(id);
                            if (adUnit == null) {
                                adUnit = new FacebookFullAd(context, id, isAutoReload);
                                adCache.put(id, adUnit);
                            }
                            break;
                        case "full_mp":
                            adUnit = getCachedAd(id);
                            // Below Lollipop no new MoPub interstitial is created, though a cached
                            // one is still used.
                            if (adUnit == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                adUnit = new MopubFullAd(context, id, isAutoReload);
                                adCache.put(id, adUnit);
                            }
                            break;
                        case "full_home":
                            adUnit = getCachedAd(id);
                            if (adUnit == null) {
                                adUnit = new HomeFullAd(context, id);
                                adCache.put(id, adUnit);
                            }
                            break;
                        case "native_du":
                            // On banned devices du units are skipped entirely. The id must parse
                            // as an integer; a parse failure goes to the catch.
                            if (!isBannedByDevice("du_ad_ban_config")) {
                                adUnit = getCachedAd(id);
                                if (adUnit == null) {
                                    adUnit = new DuNativeAdWrapper(context, Integer.valueOf(id));
                                    ((DuNativeAdWrapper) adUnit).setExtras(config.optJSONArray("fbids"));
                                    adCache.put(id, adUnit);
                                }
                            }
                            break;
                        case "native_fb":
                            // A non-empty value from AdUtils.getFbConfigId replaces the configured
                            // id and also serves as the cache key.
                            String fbConfigId = AdUtils.getFbConfigId(placementName, newUser);
                            if (TextUtils.isEmpty(fbConfigId)) {
                                fbConfigId = id;
                            }
                            adUnit = getCachedAd(fbConfigId);
                            if (adUnit == null && !AdUtils.isFacebookLimited(context)) {
                                // need_retry_for_error defaults to true when absent.
                                boolean needRetry = config.optBoolean("need_retry_for_error", true);
                                adUnit = new FacebookNativeAd(context, fbConfigId, needRetry);
                                adCache.put(fbConfigId, adUnit);
                            }
                            break;
                        case "native_mp":
                            adUnit = getCachedAd(id);
                            // The block check runs only when no cached unit exists, and it may
                            // update the stored MoPub status.
                            if (adUnit == null && !isMopubNativeBlocked(context)) {
                                adUnit = new MoPubNativeAd(context, id);
                                adCache.put(id, adUnit);
                            }
                            break;
                        case "native_advanced_admob":
                            adUnit = getCachedAd(id);
                            if (adUnit == null) {
                                adUnit = new AdMobNativeAd(context, id);
                                adCache.put(id, adUnit);
                            }
                            break;
                        case "native_home":
                            adUnit = getCachedAd(id);
                            if (adUnit == null) {
                                adUnit = new HomeNativeAd(context, id);
                                adCache.put(id, adUnit);
                            }
                            break;
                        case "video_admob":
                            adUnit = getCachedAd(id);
                            if (adUnit == null) {
                                adUnit = new AdmobRewardedVideo(context, id);
                                adCache.put(id, adUnit);
                            }
                            break;
                    }
                    if (adUnit != null) {
                        // cached_mins defaults to -1 when the config omits it.
                        adUnit.setExpireMinutes(validMinutes);
                        //每个广告单元获知自己所在的广告位
                        adUnit.setPlacement(placementName);
                        ads.add(adUnit);
                    }
                }
                placement.setAds(ads);
                placements.put(placementName, placement);
            } catch (Exception e) {
                StatsTracker.logEvent(context, "sdk100_ad_config_json_exception");
                placement.setAds(ads);
                placements.put(placementName, placement);
            }
        }

        return placements;
    }

    /**
     * 检查是否禁止加载Mopub原生广告
     * @param context 上下文
     * @return true禁止加载，false可以加载
     */
    private static boolean isMopubNativeBlocked(Context context) {
        int status = AdUtils.getSharedPrefs(context).getInt("mopub_native_ad_status", 0);
        if (status == 0) {
            return false;
        } else if (status == 1) {
            Map<String, String> args = new HashMap<>();
            args.put("brand", Build.BRAND);
            args.put("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
            args.put("model", Build.MODEL);
            StatsTracker.logEventWithMap(context, "mopub_ads_not_responding", args);

            AdUtils.getSharedPrefs(context).edit()
                    .putInt("mopub_native_ad_status", 2)
                    .apply();
        }

        return true;
    }

    private AdUnit getCachedAd(String unitId) {
        return adCache.get(unitId);
    }

    /**
     * Collects the object's keys in iterator order; a null object gives an empty list.
     */
    private ArrayList<String> toStringList(JSONObject jsonObject) {
        ArrayList<String> list = new ArrayList<>();
        if (jsonObject == null) {
            return list;
        }

        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * 根据服务器配置，检验指定配置列表在当前设备和版本上是否不能使用
     *
     * @param preId 配置项名称
     * @return true 在被禁用列表中，不可用
     */
    public static boolean isBannedByDevice(String preId) {
        if (TextUtils.isEmpty(preId)) {
            return false;
        }

        int sdkInt = Build.VERSION.SDK_INT;
        String brand = Build.BRAND;
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP && TextUtils.equals(preId, "du_ad_ban_config")) {
            String[] blockBrands = {"Xiaomi", "HTC", "Lenovo", "alps", "JYL", "Huawei", "Sony", "Oppo", "asus", "Acer"};
            for (String blockBrand : blockBrands) {
                if (blockBrand.equalsIgnoreCase(brand)) {
                    return true;
                }
            }
        }

        JSONObject dfpBlock = FirebaseConfigManager.getJson(preId);
        if (dfpBlock == null) {
            return false;
        }

        try {
            // getJSONArray throws when the key is absent, so a config without ban_sdk_versions
            // bans nothing through the catch.
            JSONArray blockSdkVersions = dfpBlock.getJSONArray("ban_sdk_versions");
            boolean sdkBlocked = false;
            if (blockSdkVersions != null) {
                for (int i = 0; i < blockSdkVersions.length(); i++) {
                    if (sdkInt == blockSdkVersions.getInt(i)) {
                        sdkBlocked = true;
                        break;
                    }
                }
            }
            if (sdkBlocked) {
                // 检查brand
                JSONArray brands = dfpBlock.optJSONArray("ban_brands");
                if (brands != null) {
                    for (int j = 0; j < brands.length(); j++) {
                        String blockBrand = brands.getString(j);
                        if (!TextUtils.isEmpty(blockBrand) && blockBrand.equalsIgnoreCase(brand)) {
                            return true;
                        }
                    }
                }

                // 检查model
                String model = Build.MODEL;
                if (!TextUtils.isEmpty(model)) {
                    // Both sides are lowercased before the substring test; for example, model
                    // "ABC-100X" becomes "abc-100x", which a listed "100x" matches.
                    model = model.toLowerCase(Locale.US);
                    JSONArray models = dfpBlock.optJSONArray("ban_models");
                    if (models != null) {
                        for (int j = 0; j < models.length(); j++) {
                            String blockModel = models.getString(j);
                            if (!TextUtils.isEmpty(blockModel) && model.contains(blockModel.toLowerCase(Locale.US))) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // ignore
        }

        return false;
    }

    /********** Mopub插页广告显示和销毁依靠Activity ************/

    public void setMopubFullAdsActivity(Activity activity) {
        // Passes the activity to each cached unit whose slot id is "full_mp", cast to MopubFullAd.
        // Only units already in adCache are reached, so this takes effect only after loadConfig
        // has created them.
        for (Map.Entry<String, AdUnit> entry : adCache.entrySet()) {
            AdUnit unit = entry.getValue();
            String slotId = unit.getSlotId();
            if (slotId.equals("full_mp")) {
                MopubFullAd fullAd = (MopubFullAd) unit;
                fullAd.setActivity(activity);
            }
        }
    }

    /**
     * Destroys the interstitial of each cached unit whose slot id is "full_mp"; the units
     * themselves stay in adCache.
     */
    public void releaseMopubFullAds() {
        for (Map.Entry<String, AdUnit> entry : adCache.entrySet()) {
            AdUnit unit = entry.getValue();
            String slotId = unit.getSlotId();
            if (slotId.equals("full_mp")) {
                MopubFullAd fullAd = (MopubFullAd) unit;
                fullAd.destroyInterstitial();
            }
        }
    }
    /********** Mopub插页广告显示和销毁依靠Activity end ************/

}
