/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service that can't be had here:
 * no served version matches the calls of this app. Load, click and impression events.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
