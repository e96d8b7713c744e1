/*
 * Shared base for native ad wrappers: subclasses fill the public text, URL and bitmap fields, and
 * this class downloads the icon and main image through ImageLoader. Each download stores its
 * bitmap, sets its loaded flag and notifies its optional listener. For HomeNativeAd instances, a
 * finished download can also be saved to a file. The overall listener's onLoaded fires once both
 * images are in, triggered by whichever download finishes second. On failure, HomeNativeAd reports
 * a load failure, while other subclasses get a bundled placeholder bitmap instead.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.image.BitmapCallback;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.stats.StatsTracker;

import java.io.FileOutputStream;
import java.util.List;

/**
 * 原生广告 基类
 */

public abstract class NativeAdBase extends AdUnit {
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;

    public String iconUrl;
    public String imageUrl;

    /**
     * One listener per asset; setting a new one replaces the old, so only the most recent view is
     * updated.
     */
    IconBitmapListener iconListener;
    ImageBitmapListener imageListener;

    public String title;
    public String shortDesc;
    public String callToAction;
    public float rating = 0.0f;

    /**
     * Volatile because the download callbacks write these flags and each callback reads the
     * other's flag.
     */
    volatile boolean iconLoaded = false;
    volatile boolean imageLoaded = false;

    public abstract void registerView(View view);

    public abstract void registerViews(View container, List<View> clickTargets);

    public abstract void unregisterView();

    public void setIconListener(IconBitmapListener listener) {
        iconListener = listener;
    }

    public void setImageListener(ImageBitmapListener listener) {
        imageListener = listener;
    }

    void loadIconBitmap() {
        loadIcon(null);
    }

    /**
     * Does nothing when iconUrl is empty, so no callback or listener fires. savePath is only used
     * for HomeNativeAd instances.
     */
    void loadIcon(final String savePath) {
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.loadBitmap(context.getApplicationContext(), iconUrl, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // image ready
                    iconBitmap = bitmap;
                    iconLoaded = true;
                    if (iconListener != null) {
                        iconListener.iconBitmapReady(NativeAdBase.this, bitmap);
                    }
                    // The output format follows the path's ending: "png" gives PNG and "webp"
                    // gives WEBP, while anything else gives JPEG, all at quality 100. Write errors
                    // are ignored.
                    if (NativeAdBase.this instanceof HomeNativeAd) {
                        StatsTracker.logEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(savePath)) {
                            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                                if (savePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (savePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                            } catch (Exception ignored) {
                            }
                        }
                        // onLoaded fires here only if the image already finished; otherwise
                        // loadImage fires it on its own success.
                        if (imageLoaded && listener != null) {
                            listener.onLoaded();
                        }
                    }
                }

                @Override
                public void onLoadFailed(Exception e) {
                    iconLoaded = false;

                    // A HomeNativeAd treats a missing icon as a failed load. Other subclasses
                    // substitute the bundled icon and notify as if it had loaded, though
                    // iconLoaded stays false.
                    if (NativeAdBase.this instanceof HomeNativeAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatsTracker.logEventWithParam(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }
                        if (listener != null) {
                            listener.onLoadFail();
                        }
                    } else {
                        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad_load_icon);
                        if (iconListener != null) {
                            iconListener.iconBitmapReady(NativeAdBase.this, iconBitmap);
                        }
                    }
                }
            });
        }
    }

    void loadImageBitmap() {
        loadImage(null);
    }

    /**
     * Mirrors loadIcon for the main image, with the same empty-URL, save-path and completion
     * rules.
     */
    void loadImage(final String savePath) {
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.loadBitmap(context.getApplicationContext(), imageUrl, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // image ready
                    imageBitmap = bitmap;
                    imageLoaded = true;
                    if (imageListener != null) {
                        imageListener.imageBitmapReady(NativeAdBase.this, bitmap);
                    }
                    if (NativeAdBase.this instanceof HomeNativeAd) {
                        StatsTracker.logEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(savePath)) {
                            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                                if (savePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (savePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                            } catch (Exception ignored) {
                            }
                        }
                        // onLoaded fires here only if the icon finished first, so both assets are
                        // present.
                        if (iconLoaded && listener != null) {
                            listener.onLoaded();
                        }
                    }
                }

                @Override
                public void onLoadFailed(Exception e) {
                    imageLoaded = false;
                    if (NativeAdBase.this instanceof HomeNativeAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatsTracker.logEventWithParam(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }
                        if (listener != null) {
                            listener.onLoadFail();
                        }
                    } else {
                        // Decoding the fallback bitmap can run out of memory; in that case the
                        // error is swallowed and the listener is not called.
                        try {
                            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_default_image);
                            if (imageListener != null) {
                                imageListener.imageBitmapReady(NativeAdBase.this, imageBitmap);
                            }
                        } catch (OutOfMemoryError ignored) {
                        }
                    }
                }
            });
        }
    }
}
