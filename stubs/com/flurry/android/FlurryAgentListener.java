/*
 * Stand-in for Flurry's session listener (Flurry can't be had here).
 */
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
