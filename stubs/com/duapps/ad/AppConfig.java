/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. The SDK's switches and its load and report times,
 * kept in the app's preferences.
 */
package com.duapps.ad;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
    private static final long LOAD_INTERVAL = 60 * 60 * 1000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("du_ad_config", Context.MODE_PRIVATE);
    }

    public static long getLoadInterval(Context context) {
        return LOAD_INTERVAL;
    }

    public static long getLastLoadTime(Context context) {
        return prefs(context).getLong("last_load_time", 0L);
    }

    public static void saveLoadTime(Context context) {
        prefs(context).edit().putLong("last_load_time", System.currentTimeMillis()).apply();
    }

    public static boolean isEnabled(Context context) {
        return true;
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    public static String getBrowserJson(Context context) {
        return prefs(context).getString("browsers", null);
    }

    public static int getLastReportTime(Context context) {
        return prefs(context).getInt("last_report_time", 0);
    }

    public static void setLastReportTime(Context context, int time) {
        prefs(context).edit().putInt("last_report_time", time).apply();
    }
}
