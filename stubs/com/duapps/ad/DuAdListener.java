/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Native ad events.
 */
package com.duapps.ad;

public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
