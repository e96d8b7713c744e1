/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. Base of native ads, with their images.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
