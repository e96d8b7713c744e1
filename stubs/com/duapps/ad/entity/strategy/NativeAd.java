/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A native ad held by a provider.
 */
package com.duapps.ad.entity.strategy;

public interface NativeAd {
    boolean isValid();

    String getAdTitle();
}
