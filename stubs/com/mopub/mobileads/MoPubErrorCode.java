/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Interstitial load errors (the stand-in's loads do not
 * fail).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ;

    public int getIntCode() {
        return ordinal();
    }
}
