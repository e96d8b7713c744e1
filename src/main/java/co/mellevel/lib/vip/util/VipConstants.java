/*
 * Static helpers for the VIP SDK: reading manifest metadata, app and OS versions, network country
 * code and a root check. Also builds per-app broadcast actions and persists purchase flags.
 * Purchase results go out as local broadcasts on an action built by buildVipSdkAction, so
 * receivers must use the same name. Lookups fall back to defaults ("", "1.0", "??") instead of
 * throwing.
 */
package co.mellevel.lib.vip.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class VipConstants {

    /**
     * Returns "" when the key is absent. It also returns "" when the lookup throws, for example
     * when there is no metaData bundle and get() hits a null pointer caught by the Throwable
     * clause.
     */
    public static String getMetaDataValue(Context context, String key) {
        try {
            ApplicationInfo applicationInfo =
                context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            return bundle.get(key) == null ? "" : String.valueOf(bundle.get(key));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static String getVersionName(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed yields "1.0" rather than an exception.
            return "1.0";
        }
    }

    /**
     * Checks the two usual su locations in order and stops at the first path that both exists and
     * passes hasSuBinary.
     */
    public static boolean isRooted() {
        File file = new File("/system/bin/su");
        if (file.exists() && hasSuBinary("/system/bin/su")) {
            return true;
        }
        File file2 = new File("/system/xbin/su");
        if (file2.exists() && hasSuBinary("/system/xbin/su")) {
            return true;
        }
        return false;
    }

    /**
     * Runs "ls -l" on the path and reads only the first output line. Index 3 of the mode string is
     * the owner execute slot, so "-rwsr-xr-x" gives 's' (setuid) and "-rwxr-xr-x" gives 'x', both
     * true. "-rw-r--r--" gives '-', which is false, as is a line shorter than 4 characters or an
     * IOException.
     */
    private static boolean hasSuBinary(String suPath) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + suPath);
            InputStream suStream = process.getInputStream();
            char permissionChar;

            BufferedReader br = new BufferedReader(new InputStreamReader(suStream));
            String suLineStr = br.readLine();
            if (suLineStr != null && suLineStr.length() >= 4) {
                permissionChar = suLineStr.charAt(3);
                if (permissionChar == 's' || permissionChar == 'x') {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // Destroyed on every path, including the early return, so the ls process does not
                // linger.
                process.destroy();
            }
        }
        return false;
    }

    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Comes from the mobile network, not the SIM or locale. So "us" becomes "US", while an
        // empty string on a device with no network gives "??".
        String code = tm.getNetworkCountryIso();

        if (code != null && code.length() == 2) {
            return code.toUpperCase(Locale.US);
        } else {
            return "??";
        }
    }

    public static String buildVipSdkAction(Context context, String action) {
        // For package "com.example" and action "play_buy_result" this gives
        // "com.example.vipsdk.play_buy_result", so different apps using the SDK do not see each
        // other's actions.
        return context.getPackageName() + ".vipsdk." + action;
    }

    /** Records that the store reported this SKU bought (or not); kept apart from billing.prefs' prices. */
    public static void markSkuPurchased(Context context, String sku, boolean purchased) {
        context.getSharedPreferences("vipsdk.purchased_skus", Context.MODE_PRIVATE)
                .edit().putBoolean(sku, purchased).apply();
    }

    public static void sendPlayBuyResult(Context context, String productId, boolean isSuccess) {
        // Passes the sentinel so listeners see no "play_buy_failed_code" extra on a plain success
        // or failure.
        sendPlayBuyResultWithCode(context, productId, isSuccess, 999);
    }

    public static void sendPlayBuyResultWithCode(Context context, String productId, boolean isSuccess, int errorCode) {
        Intent intent = new Intent(buildVipSdkAction(context, "play_buy_result"));
        intent.putExtra("key_play_buy_product_id", productId);
        intent.putExtra("play_buy_successful", isSuccess);
        // 999 means no failure code
        if (errorCode != 999) {
            intent.putExtra("play_buy_failed_code", errorCode);
        }
        // A local broadcast only reaches receivers registered with LocalBroadcastManager in this
        // process, not ones registered through Context.registerReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
