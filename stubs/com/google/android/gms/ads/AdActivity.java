/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. The full-screen ad page: the plain stand-in page.
 */
package com.google.android.gms.ads;

import stubads.StandInAdActivity;

public class AdActivity extends StandInAdActivity {
}
