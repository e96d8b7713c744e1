/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Reports of loads and results, written to the log.
 */
package com.duapps.ad;

import android.content.Context;

/**
 * Each report only writes one line through Logger under the DuAdReporter tag, and the context is
 * never used.
 */
public class AdReporter {
    private static final String TAG = "DuAdReporter";

    public static void report(Context context, String result, int requestId) {
        Logger.log(TAG, "result " + result + " request " + requestId);
    }

    public static void reportItem(Context context, AdItem item, boolean cached) {
        Logger.log(TAG, "item " + item.info.key + " cached " + cached);
    }

    public static void reportEmptyResult(Context context, int requestType) {
        Logger.log(TAG, "empty result " + requestType);
    }

    public static void reportCacheEmpty(Context context, int sid) {
        Logger.log(TAG, "cache empty " + sid);
    }

    public static void reportCollect(Context context, String result, int sid) {
        Logger.log(TAG, "collect " + result + " " + sid);
    }

    public static void reportLoad(Context context, int sid, int code, long millis) {
        Logger.log(TAG, "load " + sid + " code " + code + " in " + millis + " ms");
    }

    public static void reportFacebookCollect(Context context, String result, int sid) {
        Logger.log(TAG, "facebook collect " + result + " " + sid);
    }
}
