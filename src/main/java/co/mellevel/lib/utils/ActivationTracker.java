/*
 * Gives every event the device's country and whether Wi-Fi is connected, plus one optional key and
 * value and, in logStepSince, the elapsed seconds, and sends them all through
 * StatsTracker.logEventWithMap.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.stats.StatsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the steps of activation, server list and connection as analytics events.
 */
public class ActivationTracker {
    public static void logStep(Context context, String event) {
        logStep(context, event, null, null);
    }

    public static void logStep(Context context, String event, String key, String value) {
        StatsTracker.logEventWithMap(context, event, buildParams(context, key, value));
    }

    /** Adds "_value": the seconds since startMillis. */
    public static void logStepSince(Context context, String event, String key, String value, long startMillis) {
        Map<String, String> params = buildParams(context, key, value);
        // Integer division truncates, so a start 2500 ms ago gives "2".
        params.put("_value", String.valueOf((System.currentTimeMillis() - startMillis) / 1000));
        StatsTracker.logEventWithMap(context, event, params);
    }

    private static Map<String, String> buildParams(Context context, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("country", VpnUtils.getCountryCode(context));
        params.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        // The pair is added only when both are non-null; a key of "country" or "is_wifi" replaces
        // that value.
        if (key != null && value != null) {
            params.put(key, value);
        }
        return params;
    }
}
