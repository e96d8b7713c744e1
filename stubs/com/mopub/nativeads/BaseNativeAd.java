/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Base of the ad data a native ad carries.
 */
package com.mopub.nativeads;

public abstract class BaseNativeAd {
}
