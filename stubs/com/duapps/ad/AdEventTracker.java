/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. The daily report of a placement, written to the
 * log.
 */
package com.duapps.ad;

import android.content.Context;

public class AdEventTracker {
    public static void reportDaily(Context context, int sid, String placementId, DuAdListener callback) {
        Logger.log("DuAdReporter", "daily " + sid + " " + placementId);
    }
}
