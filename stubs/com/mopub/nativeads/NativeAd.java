/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. A loaded native ad: a prepared view reports one
 * impression and its clicks; destroy() releases it.
 */
package com.mopub.nativeads;

import android.view.View;

/**
 * Unlike the MoPub SDK, which waits until the ad's view is actually on screen before reporting an
 * impression, prepare reports one at once, and again on every later prepare call.
 */
public class NativeAd {
    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final BaseNativeAd baseNativeAd;
    private MoPubNativeEventListener listener;
    private View prepared;
    private boolean destroyed;

    NativeAd(BaseNativeAd baseNativeAd) {
        this.baseNativeAd = baseNativeAd;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    public void prepare(View view) {
        if (destroyed) {
            return;
        }
        if (prepared != null) {
            prepared.setOnClickListener(null);
        }
        prepared = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        if (listener != null) {
            listener.onImpression(view);
        }
    }

    public void destroy() {
        if (prepared != null) {
            prepared.setOnClickListener(null);
            prepared = null;
        }
        listener = null;
        destroyed = true;
    }
}
