/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. SDK start: init() registers the app's native
 * placements, given as {"native":[{"pid":..,"fbids":[..]}]}.
 */
package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.PlacementConfig;

public class DuAdNetwork {
    public static void init(Context context, String config) {
        PlacementConfig.getInstance(context).update(config);
    }
}
