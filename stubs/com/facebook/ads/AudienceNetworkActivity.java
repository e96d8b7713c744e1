/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service that can't be had here:
 * no served version matches the calls of this app. The interstitial's full-screen page: the plain stand-in page.
 */
package com.facebook.ads;

import stubads.StandInAdActivity;

public class AudienceNetworkActivity extends StandInAdActivity {
}
