/*
 * Callback through which a native ad hands over its icon bitmap.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface IconBitmapListener {
    void iconBitmapReady(NativeAdBase nativeAd, Bitmap bitmap);
}
