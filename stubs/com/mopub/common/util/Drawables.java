/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Built-in images: the privacy icon is a plain grey
 * square.
 */
package com.mopub.common.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON;

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }
}
