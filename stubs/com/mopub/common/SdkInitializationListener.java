/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Told when the SDK has started.
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
