/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. An interstitial: a load answers loaded; show() opens the
 * stand-in page (opened, then closed when the page closes; a click on its text is a click that
 * leaves the app).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubads.StandInAdActivity;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandInAdActivity.open(context, AdActivity.class, "Interstitial ad " + adUnitId, new StandInAdActivity.Session() {
            @Override
            public void onShown() {
                if (listener != null) {
                    listener.onAdOpened();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onAdClicked();
                    listener.onAdLeftApplication();
                }
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
