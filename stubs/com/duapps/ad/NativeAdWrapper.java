/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A native ad made from a response's ad.
 */
package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.entity.strategy.NativeAd;

public class NativeAdWrapper implements NativeAd {
    private final AdInfo data;

    public NativeAdWrapper(Context context, AdInfo data, Object extra, DuAdListener callback) {
        this.data = data;
    }

    @Override
    public boolean isValid() {
        return data.isValid();
    }

    @Override
    public String getAdTitle() {
        return data.detail;
    }
}
