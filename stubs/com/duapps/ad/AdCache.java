/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Keeps prepared ads in the app's preferences.
 */
package com.duapps.ad;

import android.content.Context;

public class AdCache {
    private final Context context;

    public AdCache(Context context) {
        this.context = context;
    }

    public void save(AdItem item) {
        if (item.prepared) {
            context.getSharedPreferences("du_ad_cache", Context.MODE_PRIVATE).edit()
                    .putString(item.info.key, item.info.packageName).apply();
        }
    }
}
