package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.g.a.c;
import com.bumptech.glide.g.b.g;
import com.bumptech.glide.g_2;
import com.bumptech.glide.j;

public class ImageLoader {
    public static void loadBitmap(final Context context, String url, final BitmapCallback callback) {
        loadBitmapInto(g_2.b(context), url, callback);
    }

    private static void loadBitmapInto(j requestManager, String url, final BitmapCallback callback) {
        requestManager.a(url).h().a(new g<Bitmap>() {
            @Override
            public void a(Bitmap bitmap, c<? super Bitmap> transition) {
                if (callback != null) {
                    callback.onBitmapLoaded(bitmap);
                }
            }

            @Override
            public void a(Exception e, Drawable errorDrawable) {
                super.a(e, errorDrawable);
                if (callback != null) {
                    callback.onLoadFailed(e);
                }
            }
        });
    }

    public static void loadImage(Context context, String imageUrl, ImageView target, int placeholderDrawableRes) {
        if (context == null) {
            return;
        }

        loadImageInto(g_2.b(context), imageUrl, target, placeholderDrawableRes);
    }

    private static void loadImageInto(j requestManager, String imageUrl, ImageView target, int placeholderDrawableRes) {
        if (placeholderDrawableRes <= 0) {
            requestManager.a(imageUrl).h().a(target);
        } else {
            requestManager.a(imageUrl).h().a(placeholderDrawableRes).a(target);
        }
    }
}
