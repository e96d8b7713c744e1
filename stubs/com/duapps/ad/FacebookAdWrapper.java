/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A native ad made from an Audience Network ad; it
 * stays valid for an hour after it was loaded.
 */
package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.entity.strategy.NativeAd;

public class FacebookAdWrapper implements NativeAd {
    private final com.facebook.ads.NativeAd nativeAd;
    private final long loadedAt;

    public FacebookAdWrapper(com.facebook.ads.NativeAd nativeAd, Context context, int sid, long loadedAt) {
        this.nativeAd = nativeAd;
        this.loadedAt = loadedAt;
    }

    @Override
    public boolean isValid() {
        return nativeAd != null && nativeAd.isAdLoaded() && System.currentTimeMillis() - loadedAt < 60 * 60 * 1000L;
    }

    @Override
    public String getAdTitle() {
        return nativeAd == null ? null : nativeAd.getAdTitle();
    }
}
