/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Native load errors (the stand-in's loads do not
 * fail).
 */
package com.mopub.nativeads;

public enum NativeErrorCode {
    ;

    public int getIntCode() {
        return ordinal();
    }
}
