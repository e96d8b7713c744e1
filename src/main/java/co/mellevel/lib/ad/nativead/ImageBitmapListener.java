/*
 * Callback through which a native ad hands over its main image bitmap.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageBitmapListener {
    void imageBitmapReady(NativeAdBase nativeAd, Bitmap bitmap);
}
