/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. An ad prepared for the cache.
 */
package com.duapps.ad;

public class AdItem {
    final AdInfo info;
    public int position;
    boolean prepared;

    public AdItem(AdInfo info) {
        this.info = info;
    }

    public void prepare() {
        prepared = info.isValid();
    }
}
