/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. The video part of a native ad: the stand-in's ads have none.
 */
package com.google.android.gms.ads;

public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
