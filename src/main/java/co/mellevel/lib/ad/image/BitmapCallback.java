/*
 * Receives the result of ImageLoader.loadBitmap: the loaded bitmap or the failure.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);

    void onLoadFailed(Exception exception);
}
