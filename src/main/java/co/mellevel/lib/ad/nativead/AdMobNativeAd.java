/*
 * Wraps one unified native ad unit from the Google Mobile Ads SDK behind NativeAdBase: load sends
 * a request, callbacks update the loading flag, timestamps and listener, and renderInto later
 * inflates a layout and binds the ad's assets into it. Requests can be blocked per device by a
 * remote JSON ban list. After a load, the ad, its optional image and icon bitmaps (fetched through
 * the base class) and the last rendered view are held in fields. reload and destroyAd clear this
 * state so the next load starts fresh.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.cache.FirebaseConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生广告
 */

public class AdMobNativeAd extends NativeAdBase {
    private String adUnitId;
    /**
     * Non-null means an ad has arrived; isReady depends on it, and only destroyAd releases and
     * clears it.
     */
    private UnifiedNativeAd unifiedAd;
    /**
     * Last view built by renderIntoWithParams; kept so a repeat render into the same container
     * only rebinds, and so the click callback can reach the progress and call-to-action views.
     */
    private UnifiedNativeAdView adView;

    /**
     * Stops load from sending duplicate requests; set when a request goes out and cleared by
     * either load callback or by reload.
     */
    private boolean loading = false;

    public AdMobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        resetState();
    }

    /**
     * Drops the previous ad's bitmaps, listeners, URLs and timestamps so they cannot show up with
     * the next ad; the constructor, reload and destroyAd call it.
     */
    private void resetState() {
        iconBitmap = null;
        imageBitmap = null;
        iconListener = null;
        imageListener = null;
        iconUrl = null;
        imageUrl = null;
        loadStartTime = 0;
        loadedTime = 0;
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    /**
     * Returns true unless the device's SDK level is on the remote ban list and its brand is not
     * excluded. Example: ban_sdk_versions [21], device SDK 21, brand "Samsung", excluded_brands
     * ["samsung"] gives true (case is ignored); with no brand match it gives false. A missing
     * config allows the device.
     */
    private boolean isDeviceAllowed() {
        JSONObject config = FirebaseConfigManager.getJson("admob_native_ad_ban_config");
        if (config != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            try {
                // getJSONArray throws when the key is absent, and the catch below then allows the
                // device; a non-integer entry does the same.
                JSONArray banSdkVersions = config.getJSONArray("ban_sdk_versions");
                boolean found = false;
                if (banSdkVersions != null) {
                    for (int n = 0; n < banSdkVersions.length(); n++) {
                        int ver = banSdkVersions.getInt(n);
                        if (sdkVersion == ver) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    String deviceBrand = Build.BRAND;
                    JSONArray excludeBrands = config.optJSONArray("excluded_brands");
                    if (excludeBrands != null) {
                        for (int n = 0; n < excludeBrands.length(); n++) {
                            String brand = excludeBrands.getString(n);
                            if (!TextUtils.isEmpty(brand) && brand.equalsIgnoreCase(deviceBrand)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            } catch (JSONException ignored) {
            }
        }
        return true;
    }

    /**
     * True only when a video controller exists and reports no video; a null controller counts as
     * not image-only, so bindViews uses the media view.
     */
    private boolean isImageOnly(UnifiedNativeAd ad) {
        return ad != null && ad.getVideoController() != null && !ad.getVideoController().hasVideoContent();
    }

    @Override
    public void load() {
        // A barred device sends no request; loading is set so isLoading reports the unit as busy.
        if (!isDeviceAllowed()) {
            loading = true;
            return;
        }

        // An expired ad is replaced: reload clears state and destroys the old ad, then calls back
        // into load.
        if (isExpired()) {
            reload();
            return;
        }

        // Either a request is in flight or a usable ad is already held, so nothing new is
        // requested.
        if (loading || isReady()) {
            return;
        }
        Resources res = context.getResources();
        // The AdChoices icon goes top-left for right-to-left layouts and top-right otherwise.
        int adChoicePlacement = NativeAdOptions.ADCHOICES_TOP_LEFT;
        if (!res.getBoolean(R.bool.ad_is_right_to_left)) {
            adChoicePlacement = NativeAdOptions.ADCHOICES_TOP_RIGHT;
        }

        try {
            AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, adUnitId)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            loading = false;
                            logLoadFail(AdMobNativeAd.this, errorCode);
                            if (listener != null) {
                                listener.onLoadFail();
                            }
                            // After reporting the failure, loadNextSerial from the base class
                            // takes over.
                            loadNextSerial();
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            if (listener != null) {
                                listener.onLeftApplication();
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            logClick(AdMobNativeAd.this);
                            if (listener != null) {
                                listener.onClick();
                            }
                            // While the click is handled, the progress view is shown and the
                            // call-to-action is hidden. The view's tag picks the mode: no tag or
                            // "INVISIBLE" gives INVISIBLE, "GONE" gives GONE, and any other tag
                            // leaves it as it is.
                            if (adView != null) {
                                adView.findViewById(R.id.progressForwarding).setVisibility(View.VISIBLE);
                                TextView ctaView = adView.findViewById(R.id.ad_call_to_action);
                                if (ctaView.getTag() == null) {
                                    ctaView.setVisibility(View.INVISIBLE);
                                } else {
                                    if (ctaView.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                                        ctaView.setVisibility(View.INVISIBLE);
                                    } else if (ctaView.getTag().toString().equalsIgnoreCase("GONE")) {
                                        ctaView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            loading = false;
                            // loadedTime is the reference point for expiry checks; -1 is passed to
                            // logLoaded in place of a measured duration.
                            loadedTime = System.currentTimeMillis();
                            logLoaded(AdMobNativeAd.this, -1);
                            if (listener != null) {
                                listener.onLoaded();
                            }
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                            .setAdChoicesPlacement(adChoicePlacement)
                            .setReturnUrlsForImageAssets(true)
                            .build());
            adLoaderBuilder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    // Only an image-only ad downloads its first image, because video ads render
                    // through the MediaView. The icon is fetched in both cases.
                    unifiedAd = nativeAd;
                    if (isImageOnly(nativeAd)) {
                        // 单图 Ad：下载第一张图像
                        List<NativeAd.Image> images = nativeAd.getImages();
                        if (images != null && !images.isEmpty()) {
                            imageUrl = images.get(0).getUri().toString();
                            loadImageBitmap();
                        }
                    }
                    if (nativeAd.getIcon() != null) {
                        iconUrl = nativeAd.getIcon().getUri().toString();
                        loadIconBitmap();
                    }
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adLoaderBuilder.build().loadAd(adRequest);
        } catch (Exception ignored) {
        }

        // These lines run even when the request threw inside the try, since the catch swallows it;
        // loadedTime is reset so the pending ad is not yet counted as loaded.
        AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
        loading = true;
        loadStartTime = System.currentTimeMillis();
        loadedTime = 0;
    }

    @Override
    public boolean isReady() {
        // The ad must have arrived and must not yet be past the base class's expiry.
        return unifiedAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * These are empty because click and impression tracking are wired through
     * UnifiedNativeAdView.setNativeAd in bindViews.
     */
    @Override
    public void registerView(View containerView) {

    }

    @Override
    public void registerViews(View containerView, List<View> viewList) {

    }

    @Override
    public void unregisterView() {

    }

    @Override
    public void reload() {
        // loading is cleared first so the load below is not skipped. Passing false keeps adView,
        // so a later render into the same container can reuse it.
        resetState();
        loading = false;
        destroyAd(false);
        load();
    }

    @Override
    public String getSlotId() {
        return "native_advanced_admob";
    }

    @Override
    public boolean show() {
        // This format does not show itself; callers display it with renderInto.
        return false;
    }

    public void renderInto(ViewGroup container, @LayoutRes int resId) {
        renderIntoWithParams(container, resId, null);
    }

    public void renderIntoWithParams(ViewGroup container, @LayoutRes int resId, ViewGroup.LayoutParams params) {
        // 0 selects the library's default child layout.
        if (resId == 0) {
            resId = R.layout.admob_ad_child_layout;
        }

        // Nothing is logged or rendered until an ad has arrived.
        if (unifiedAd == null) return;

        logShowDefault(this);
        // The view built earlier is still in this container, so only the new ad's assets are
        // rebound into it.
        if (adView != null && container.indexOfChild(adView) != -1) {
            bindViews(adView, unifiedAd);
            return;
        }

        UnifiedNativeAdView unifiedView = new UnifiedNativeAdView(context);
        unifiedView.setId(R.id.admobRootView);
        View root = LayoutInflater.from(context).inflate(resId, null);
        unifiedView.addView(root);
        adView = unifiedView;
        bindViews(unifiedView, unifiedAd);
        // When params are given the ad view is appended next to existing children. Without params
        // the container is emptied first, so the ad replaces its contents.
        if (params != null) {
            container.addView(unifiedView, params);
        } else {
            container.removeAllViews();
            container.addView(unifiedView);
        }
    }

    /**
     * Registers the layout's asset views with the ad view, fills them from the ad, and then
     * attaches the ad. The layout must contain every id looked up here except adBadgeImgView and
     * the star rating view, which are checked for null.
     */
    private void bindViews(UnifiedNativeAdView unifiedView, UnifiedNativeAd ad) {
        unifiedView.setHeadlineView(unifiedView.findViewById(R.id.ad_headline));
        // An app can supply a drawable named native_ad_btn to restyle the button; getIdentifier
        // returns 0 when none exists, and then the layout's background is kept.
        int resId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (resId != 0) {
            unifiedView.findViewById(R.id.ad_call_to_action).setBackgroundResource(resId);
        }

        unifiedView.setCallToActionView(unifiedView.findViewById(R.id.ad_call_to_action));
        unifiedView.setIconView(unifiedView.findViewById(R.id.ad_icon));
        unifiedView.setStarRatingView(unifiedView.findViewById(R.id.ad_stars));

        ImageView imageView = unifiedView.findViewById(R.id.ad_image);
        MediaView mediaView = unifiedView.findViewById(R.id.mediaView);

        // Only one of the ImageView and MediaView is registered. A tag of "GONE" on the unused
        // view collapses it; otherwise it stays INVISIBLE and keeps its space.
        if (isImageOnly(ad)) {
            imageView.setVisibility(View.VISIBLE);
            if (mediaView.getTag() != null && "GONE".equalsIgnoreCase(mediaView.getTag().toString())) {
                mediaView.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.INVISIBLE);
            }
            unifiedView.setImageView(imageView);
            unifiedView.setMediaView(null);
        } else {
            if (imageView.getTag() != null && "GONE".equalsIgnoreCase(imageView.getTag().toString())) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            mediaView.setVisibility(View.VISIBLE);
            unifiedView.setImageView(null);
            unifiedView.setMediaView(mediaView);
        }

        unifiedView.setBodyView(unifiedView.findViewById(R.id.ad_body));

        ((TextView) unifiedView.getHeadlineView()).setText(ad.getHeadline());
        TextView bodyView = unifiedView.findViewById(R.id.ad_body);
        bodyView.setText(ad.getBody());
        ((TextView) unifiedView.getCallToActionView()).setText(ad.getCallToAction());
        unifiedView.getCallToActionView().setVisibility(View.VISIBLE);
        // This resets the progress view that the click handler revealed: it becomes GONE without a
        // tag and INVISIBLE with one.
        if (unifiedView.findViewById(R.id.progressForwarding).getTag() == null) {
            unifiedView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        } else {
            unifiedView.findViewById(R.id.progressForwarding).setVisibility(View.INVISIBLE);
        }

        ImageView adBadge = unifiedView.findViewById(R.id.adBadgeImgView);
        if (adBadge != null) {
            Resources res = context.getResources();
            if (res.getBoolean(R.bool.ad_is_right_to_left)) {
                adBadge.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadge.setImageResource(R.drawable.ic_ad_badge);
            }
        }
        List<NativeAd.Image> images;
        if (unifiedView.getImageView() != null) {
            images = ad.getImages();
            if (images != null && !images.isEmpty()) {
                // A downloaded image is used at once. Otherwise a placeholder is shown and the
                // listener swaps in the bitmap once loadImage finishes.
                if (imageBitmap != null) {
                    ((ImageView) unifiedView.getImageView()).setImageBitmap(imageBitmap);
                } else {
                    ((ImageView) unifiedView.getImageView()).setImageResource(R.drawable.native_ad_load_image);
                    // Replaces any earlier listener. It does nothing if the ad or the view was
                    // cleared before the download finished.
                    setImageListener(new ImageBitmapListener() {
                        @Override
                        public void imageBitmapReady(NativeAdBase ad, Bitmap bitmap) {
                            if (unifiedAd == null || adView == null) return;

                            ((ImageView) unifiedView.getImageView()).setImageBitmap(imageBitmap);
                        }
                    });
                }
            }
        }

        ImageView iconView = (ImageView) unifiedView.getIconView();
        iconView.setVisibility(View.VISIBLE);
        // Without an icon asset, a bundled placeholder is shown. Otherwise the cached bitmap is
        // used, or the listener fills it in when the download ends.
        if (ad.getIcon() == null) {
            iconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            if (iconBitmap != null) {
                iconView.setImageBitmap(iconBitmap);
            } else {
                setIconListener(new IconBitmapListener() {
                    @Override
                    public void iconBitmapReady(NativeAdBase ad, Bitmap bitmap) {
                        if (unifiedAd == null || adView == null) return;
                        iconView.setImageBitmap(iconBitmap);
                    }
                });
            }
        }

        View ratingBar = unifiedView.getStarRatingView();
        if (ratingBar != null) {
            // Rating and body share a slot. For example, an ad rated 4.5 with an empty body shows
            // four and a half stars and hides the body; an ad with a body, or with no rating,
            // shows the body instead.
            if (ad.getStarRating() != null && TextUtils.isEmpty(ad.getBody())) {
                ((RatingBar) ratingBar).setRating(ad.getStarRating().floatValue());
                ratingBar.setVisibility(View.VISIBLE);
                bodyView.setVisibility(View.INVISIBLE);
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
                bodyView.setVisibility(View.VISIBLE);
            }
        }

        // Called last, after all asset views are registered and filled.
        unifiedView.setNativeAd(ad);
    }

    /**
     * State is reset only if an ad was held. clearView also drops the cached view, so the next
     * render inflates a new one.
     */
    public void destroyAd(boolean clearView) {
        if (unifiedAd != null) {
            unifiedAd.destroy();
            unifiedAd = null;
            resetState();
        }
        if (clearView) {
            adView = null;
        }
    }

    public void clearAdView() {
        adView = null;
    }
}
