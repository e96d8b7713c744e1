/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A list request served by a cached native ad
 * provider of the placement.
 */
package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.cache.INativeListRequest;

public class NativeListRequestImpl implements INativeListRequest {
    private final CachedNativeAdProvider provider;
    private AdListArrivalListener listener;

    public NativeListRequestImpl(Context context, int placementId, int defaultCount) {
        provider = new CachedNativeAdProvider(context, placementId, 0L, defaultCount, (byte) 0);
    }

    @Override
    public void loadList() {
        provider.load(true);
    }

    @Override
    public void fillList() {
        provider.load(false);
    }

    @Override
    public void setListener(AdListArrivalListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        listener = null;
        provider.clear();
    }

    @Override
    public void clearCache() {
        provider.clear();
    }
}
