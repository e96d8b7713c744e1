/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. The interstitial's full-screen page: the plain
 * stand-in page.
 */
package com.mopub.mobileads;

import stubads.StandInAdActivity;

public class MoPubActivity extends StandInAdActivity {
}
