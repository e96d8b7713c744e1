/*
 * Static helpers shared by the ad code: the private "sdk_pres" preference file, installed-package
 * checks, analytics event logging, manifest metadata lookup, a network country code, Play Store
 * launching, and remote JSON settings read from FirebaseConfigManager. The logging overloads all
 * send to StatsTracker with a common parameter map. isFacebookLimited combines a timestamp from
 * the preference file with a remote hour limit to decide whether a time window is still open.
 */
package co.mellevel.lib.ad.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigLoader;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.cache.FirebaseConfigManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AdUtils {

    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("sdk_pres", Context.MODE_PRIVATE);
    }

    /**
     * Any failure, including the platform's not-found exception for an absent package, yields
     * false instead of propagating.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True as soon as any one of the four listed package names is installed; checks run in order
     * and stop at the first match.
     */
    public static boolean isFacebookInstalled(Context context) {
        return isAppInstalled(context, "com.facebook.katana") ||
                isAppInstalled(context, "com.facebook.lite") ||
                isAppInstalled(context, "com.facebook.orca") ||
                isAppInstalled(context, "com.facebook.mlite");
    }

    public static void logAdEvent(Context context, String prefix, String eventName, String adPlatform) {
        logAdEventInternal(context, prefix, eventName, adPlatform, -1, null);
    }

    public static void logAdEventWithExtras(Context context, String prefix, String eventName, String adPlatform, Map<String, String> extras) {
        logAdEventInternal(context, prefix, eventName, adPlatform, -1, extras);
    }

    public static void logAdEventWithCode(Context context, String prefix, String eventName, String adPlatform, int errorCode) {
        logAdEventInternal(context, prefix, eventName, adPlatform, errorCode, null);
    }

    /**
     * The event name is prefix plus eventName; for example, prefix "sdk100_load_" with placement
     * "main" logs "sdk100_load_main". An errorCode of -1 means none is added; code 3 with platform
     * "native_mp" adds "3:native_mp". Extras are applied last, so a duplicate key replaces
     * adPlatform or isNewUser.
     */
    private static void logAdEventInternal(Context context, String prefix, String eventName, String adPlatform, int errorCode, Map<String, String> extras) {
        Map<String, String> params = new HashMap<>();
        params.put("adPlatform", adPlatform);
        params.put("isNewUser", AdConfigLoader.userType);
        if (-1 != errorCode) {
            params.put("errorCode", errorCode + ":" + adPlatform);
        }

        if (extras != null && !extras.isEmpty()) {
            params.putAll(extras);
        }

        StatsTracker.logEventWithMap(context, prefix + eventName, params);
    }

    /**
     * Sends only the message joined to the platform; for example, "timeout" and "native_mp" give
     * "timeout_native_mp", without the user type added by the other loggers.
     */
    public static void logNoAdEvent(Context context, String prefix, String eventName, String adPlatform, String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("no_ad_msg", msg + "_" + adPlatform);

        StatsTracker.logEventWithMap(context, prefix + eventName, params);
    }

    /**
     * Returns the manifest metadata value converted with String.valueOf, or null when the key is
     * absent or any lookup step throws, including a missing metadata bundle.
     */
    public static String getMetaData(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData.get(key) != null) {
                return String.valueOf(appInfo.metaData.get(key));
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Returns "??" when there is no context or telephony service, or when the ISO code is not
     * exactly two letters; "us" becomes "US".
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }

        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null) {
            return "??";
        }

        String countryCode = mgr.getNetworkCountryIso();
        if (countryCode != null && countryCode.length() == 2) {
            countryCode = countryCode.toUpperCase(Locale.US);
        } else {
            countryCode = "??";
        }

        return countryCode;
    }

    private static boolean isPlayStoreInstalled(Context context) {
        return isAppInstalled(context, "com.android.vending");
    }

    /**
     * Pins the intent to the Play Store package only when it is installed, so other handlers can
     * open the link otherwise; every launch failure is silently swallowed.
     */
    public static void openInPlayStore(Context context, String link) {
        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (AdUtils.isPlayStoreInstalled(context)) {
                intent.setPackage("com.android.vending");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Tries the market scheme first; if no activity can handle it, it falls back to the Play web
     * URL with the same package name. The outer catch swallows any failure of that second launch
     * too.
     */
    public static void openMarketLink(Context context, String pkgName) {
        if (context == null) {
            return;
        }

        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
                if (isPlayStoreInstalled(context)) {
                    intent.setPackage("com.android.vending");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * With no stored timestamp the default of 0 makes the elapsed time huge, so the result is
     * false. The hour count is floored, so with the default limit of 24, a timestamp set 23.9
     * hours ago gives 23 and the result is still true, while 24.0 hours gives false.
     */
    public static boolean isFacebookLimited(Context context) {
        long timestamp = AdUtils.getSharedPrefs(context).getLong("fb_native_ad_limited_timestamp", 0);
        long now = System.currentTimeMillis();

        JSONObject json = FirebaseConfigManager.getRemoteJson("fb_limited_config");
        long limitHours = 24;
        if (json != null) {
            limitHours = json.optInt("limited_hours", 24);
        }

        long elapsedHours = (now - timestamp) / 1000L / 60 / 60;
        return elapsedHours < limitHours;
    }

    /**
     * Reads the object stored under tag in the same remote config. fresh_id wins only when goFresh
     * is set and it is non-empty; otherwise "id" is returned, or an empty string when it is
     * missing. The result is null when the config or tag is absent or the tag's value is not an
     * object.
     */
    public static String getFbConfigId(String tag, boolean goFresh) {
        JSONObject jsonObject = FirebaseConfigManager.getRemoteJson("fb_limited_config");
        try {
            if (jsonObject != null && jsonObject.has(tag)) {
                JSONObject object = jsonObject.getJSONObject(tag);
                String freshId = object.optString("fresh_id");
                if (goFresh && !TextUtils.isEmpty(freshId)) {
                    return freshId;
                }

                return object.optString("id");
            }
        } catch (Exception e) {

        }

        return null;
    }
}
