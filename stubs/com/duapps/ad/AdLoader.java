/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Base of the ad loaders.
 */
package com.duapps.ad;

import android.content.Context;

public abstract class AdLoader {
    public interface Listener {
        void onAdError(AdError error);
    }

    protected Context context;
    protected int requestType;
    protected String extra;
    protected Listener adListener;
    protected boolean finished, loading, cancelled, started;

    public AdLoader(Context context, int requestType, long requestThreshold, String extra) {
        this.context = context;
        this.requestType = requestType;
        this.extra = extra;
    }

    public abstract Object getAd();

    public void requestAds(boolean forceStart) {
        if (forceStart) {
            cancelled = false;
        }
    }

    public abstract int getCachedCount();

    public abstract int getMaxCount();

    public abstract void clearCache();
}
