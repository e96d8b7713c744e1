/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Keeps the ads handed out until they are used.
 */
package com.duapps.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdCacheManager {
    private static AdCacheManager instance;
    private final List<AdInfo> ads = new ArrayList<>();

    public static synchronized AdCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    public synchronized void save(AdInfo ad) {
        ads.add(ad);
    }

    public synchronized void removeAds(List<AdInfo> used) {
        ads.removeAll(used);
    }
}
