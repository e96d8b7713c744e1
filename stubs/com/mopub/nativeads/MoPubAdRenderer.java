/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Renders native ads into views.
 */
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
