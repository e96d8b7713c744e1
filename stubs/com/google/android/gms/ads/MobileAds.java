/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. Hands out rewarded video ads: a load answers loaded;
 * show() opens the stand-in page (opened and started, then closed when the page closes). The
 * stand-in plays no video, so it grants no reward.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import stubads.StandInAdActivity;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd(context);
    }

    private static class StandInRewardedVideoAd implements RewardedVideoAd {
        private final Context context;
        private RewardedVideoAdListener listener;
        private String adUnitId;
        private boolean loaded;

        StandInRewardedVideoAd(Context context) {
            this.context = context;
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(final String adUnitId, AdRequest request) {
            this.adUnitId = adUnitId;
            // No video is fetched and the load always succeeds, so onRewardedVideoAdFailedToLoad
            // and onRewardedVideoCompleted are never called by this stub, while the real SDK calls
            // them on a failed load and when the video plays to its end.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loaded = true;
                    if (listener != null) {
                        listener.onRewardedVideoAdLoaded();
                    }
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            StandInAdActivity.open(context, AdActivity.class, "Rewarded video ad " + adUnitId, new StandInAdActivity.Session() {
                @Override
                public void onShown() {
                    if (listener != null) {
                        listener.onRewardedVideoAdOpened();
                        listener.onRewardedVideoStarted();
                    }
                }

                @Override
                public void onClicked() {
                    if (listener != null) {
                        listener.onRewardedVideoAdLeftApplication();
                    }
                }

                @Override
                public void onClosed() {
                    if (listener != null) {
                        listener.onRewardedVideoAdClosed();
                    }
                }
            });
        }

        @Override
        public void destroy(Context context) {
            loaded = false;
            listener = null;
        }
    }
}
