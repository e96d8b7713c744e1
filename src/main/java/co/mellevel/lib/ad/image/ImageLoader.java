/*
 * Static helpers over Glide that load a URL as a bitmap, either into a callback or straight into
 * an ImageView with an optional placeholder.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ImageLoader {
    public static void loadBitmap(final Context context, String url, final BitmapCallback callback) {
        loadBitmapInto(Glide.with(context), url, callback);
    }

    private static void loadBitmapInto(RequestManager requestManager, String url, final BitmapCallback callback) {
        // The SimpleTarget hands the decoded bitmap or the error to callback; with a null callback
        // the request still runs but nothing is notified.
        requestManager.load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                if (callback != null) {
                    callback.onBitmapLoaded(bitmap);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // The superclass handler runs first, then the caller hears of the failure.
                super.onLoadFailed(e, errorDrawable);
                if (callback != null) {
                    callback.onLoadFailed(e);
                }
            }
        });
    }

    public static void loadImage(Context context, String imageUrl, ImageView target, int placeholderDrawableRes) {
        // A null context returns without loading, leaving the view as it is.
        if (context == null) {
            return;
        }

        loadImageInto(Glide.with(context), imageUrl, target, placeholderDrawableRes);
    }

    private static void loadImageInto(RequestManager requestManager, String imageUrl, ImageView target, int placeholderDrawableRes) {
        // Resource ids of zero or below mean no placeholder, so passing 0 loads the image with
        // none set.
        if (placeholderDrawableRes <= 0) {
            requestManager.load(imageUrl).asBitmap().into(target);
        } else {
            requestManager.load(imageUrl).asBitmap().placeholder(placeholderDrawableRes).into(target);
        }
    }
}
