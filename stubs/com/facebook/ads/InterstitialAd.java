/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service that can't be had here:
 * no served version matches the calls of this app. An interstitial: a load answers loaded with plain
 * text; show() opens the stand-in page, whose close sends the dismissed event; destroy() releases.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubads.StandInAdActivity;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * No request is sent and onError is never called here, unlike Audience Network, whose load can
     * fail with codes such as no fill or a network error.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        return StandInAdActivity.open(context, AudienceNetworkActivity.class, "Interstitial ad " + placementId,
                new StandInAdActivity.Session() {
                    @Override
                    public void onShown() {
                        if (listener != null) {
                            listener.onInterstitialDisplayed(InterstitialAd.this);
                            listener.onLoggingImpression(InterstitialAd.this);
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (listener != null) {
                            listener.onAdClicked(InterstitialAd.this);
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (listener != null) {
                            listener.onInterstitialDismissed(InterstitialAd.this);
                        }
                    }
                });
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
