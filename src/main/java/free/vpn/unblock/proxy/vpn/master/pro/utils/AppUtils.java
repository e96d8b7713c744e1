/*
 * Collects app-wide helpers: unit and resource lookups, network and country detection, package and
 * version queries, and opening an app's store page. It also picks the VPN profile and plan label
 * from SdkState and logs analytics events with country and network fields added. getNetworkCountry
 * returns an uppercase code or "??", while getCountryCode falls back to the locale and keeps the
 * telephony code's case, so callers uppercase it or compare ignoring case.
 */
package free.vpn.unblock.proxy.vpn.master.pro.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;

import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.ad.unit.AdTracker;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
    public static int dpToPx(Context context, float dp) {
        // The cast truncates: 10 dp at density 1.5 is 15 px, and 1.7 px becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                .getResources().getDisplayMetrics());
    }

    public static Drawable getFlagDrawable(Context context, String countryCode) {
        try {
            // "US" becomes flag_us. A missing drawable gets id 0 from getIdentifier and the lookup
            // then throws; the catch turns that into null, and a null code ends the same way.
            String iconName = String.format("flag_%s", countryCode.toLowerCase(Locale.US));
            Resources resources = context.getResources();
            int id = resources.getIdentifier(iconName, "drawable", context.getApplicationInfo().packageName);
            return ContextCompat.getDrawable(context, id);
        } catch (Exception e) {
            AdTracker.trackEvent(e.getMessage());
        }
        return null;
    }

    public static boolean isNetworkDisconnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return true;
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnected();

    }

    public static boolean isNotWifi(Context context) {
        if (context == null) return true;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return true;

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True for no network, a network that is not connected, or any type other than Wi-Fi, such
        // as mobile data.
        return networkInfo == null || !networkInfo.isConnected() || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI);
    }

    public static String getNetworkCountry() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the placeholder "??" when telephony is unavailable or reports no network
        // country, so callers always get a non-null string.
        if (telephonyManager == null) return "??";

        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(networkCountryIso)) return "??";

        return networkCountryIso.toUpperCase(Locale.US);
    }

    public static String getProcessName(Context context, int pid) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processInfos == null) {
            return null;
        }

        // Returns null when the process list is unavailable or no entry has this pid.
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    private static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls back to 0 when the lookup fails, so isVersionAtLeast is then false for any
            // positive threshold.
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }

    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    private static boolean isPackageInstalled(Context context, String packagename) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package makes getApplicationInfo throw rather than return null, so the
            // catch supplies the false result.
            ApplicationInfo info = packageManager.getApplicationInfo(packagename, 0);
            if (info != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    public static VpnProfile getCurrentVpnServer() {
        // Connected sessions get EXT when any ext-area profiles are loaded and VIP otherwise, and
        // disconnected ones get FREE. The profile is looked up for the country and area kept in
        // AppSession.
        return getServerByType(SdkState.isConnected() ? (SdkState.extAreaProfiles.size() != 0 ? PlanType.EXT : PlanType.VIP) : PlanType.FREE);
    }

    public static VpnProfile getServerByType(PlanType type) {
        return VpnConnectManager.findProfile(AppSession.serverCountry, AppSession.serverArea, type);
    }

    /**
     * Whether the API server refused this device (activation gave no user id): it then gives no
     * server list, so refreshing it is of no use.
     */
    public static boolean isServerInvalid(Context context) {
        // Prefers the live connection info and falls back to the stored user info; when neither
        // exists, the server counts as valid.
        ConnectionInfo info = SdkState.vpnConnection != null ? SdkState.vpnConnection : VpnUtils.loadUserInfo(context);
        return info != null && info.uid == ConnectionInfo.UNSET_ID;
    }

    public static boolean isNetflixServer(VpnProfile vpnServer) {
        // Matches a substring of the lowercased area name; a null profile or an empty area gives
        // false.
        return vpnServer != null && !TextUtils.isEmpty(vpnServer.getArea())
                && vpnServer.getArea().toLowerCase(Locale.US).contains("netflix");
    }

    public static boolean isVersionAtLeast(Context context, int thresholdVersion) {
        return getVersionCode(context) >= thresholdVersion;
    }

    public static boolean isPromoPeriod() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // True only when the month is DECEMBER and the day of month is 16 through 26, since both
        // bounds are exclusive, and only outside the listed network countries. Example: day 15 or
        // 27 gives false.
        return isPromoRegion() && month == Calendar.DECEMBER && (day > 15 && day < 27);
    }

    private static boolean isPromoRegion() {
        String countryIso = getNetworkCountry();
        // An unknown network country ("??") is not in the list, so it counts as a promo region.
        return !(countryIso.equals("SA") || countryIso.equals("AE") || countryIso.equals("EG")
                || countryIso.equals("IR") || countryIso.equals("TR") || countryIso.equals("MY"));
    }

    public static String getFormattedString(Context context, @StringRes int originResId, String format) {
        // Passes format as the first format argument of the string resource.
        return context.getString(originResId, format);
    }

    public static void openStore(Context context, String name) {
        if (context == null) {
            return;
        }
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + name));
                // When the store app is installed, the intent is pinned to it; otherwise any app
                // that handles market URIs may open it.
                if (isPackageInstalled(context, "com.android.vending")) {
                    intent.setPackage("com.android.vending");
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no handler for market URIs the web store page opens instead, and NEW_TASK
                // lets it start from a non-Activity context. Any other exception is swallowed by
                // the outer catch.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + name));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * 优先获得网络所在的国家，其次是系统语言区域对应的国家码
     *
     * @return 国家码
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String currentCountry = telephonyManager.getNetworkCountryIso();
            if (!TextUtils.isEmpty(currentCountry)) {
                // The telephony network code is returned as the platform gives it, in lowercase.
                // Only without it does the locale's uppercase country apply, and that can be empty
                // for a locale with no region.
                return currentCountry;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getCountry();
        } else {
            return Locale.getDefault().getCountry();
        }
    }

    /**
     * 在很多单点事件中，添加上网络信息
     */
    public static void logEvent(Context context, String eventName) {
        logEventWithParams(context, eventName, null);
    }

    public static void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        // VIP sessions log nothing through this path.
        if (AppSession.isVip) return;

        Map<String, String> eventParams = new HashMap();
        eventParams.put("country", getNetworkCountry());
        eventParams.put("network", VpnUtils.getNetworkType(context));
        if (params != null) {
            // Added after the defaults, so caller params replace country or network; for example,
            // passing network=wifi overrides the detected type.
            eventParams.putAll(params);
        }

        StatsTracker.logEventWithMap(context, eventName, eventParams);
    }

    public static void updateServerType() {
        if (SdkState.isConnected()) {
            // While connected, a non-empty ext tab name selects the EXT label, whereas
            // getCurrentVpnServer looks at the ext-area profile list instead.
            if (!TextUtils.isEmpty(PreferenceStore.getInstance().getExtTabName())) {
                AppSession.optimalPlan = PlanType.EXT.label;
            } else {
                AppSession.optimalPlan = PlanType.VIP.label;
            }
        } else {
            AppSession.optimalPlan = PlanType.FREE.label;
        }
    }

    /**
     * 这个方法是在不需要加 isVip 限制渠道时使用
     */
    public static void logEventWithVpnState(Context context, String eventName) {
        logEventWithVpnStateParams(context, eventName, null);
    }

    public static void logEventWithVpnStateParams(Context context, String eventName, Map<String, String> params) {

        // Country here comes from getCountryCode, so it may be lowercase or a locale country,
        // unlike the uppercase network code in logEventWithParams; caller params again override
        // the defaults.
        Map<String, String> eventParams = new HashMap(8);
        eventParams.put("country", getCountryCode(context));
        eventParams.put("network", VpnUtils.getNetworkType(context));
        eventParams.put("vpn_connected", String.valueOf(VpnConnectManager.getExistingInstance().isVpnRunning()));
        if (params != null) {
            eventParams.putAll(params);
        }

        StatsTracker.logEventWithMap(context, eventName, eventParams);
    }
}
