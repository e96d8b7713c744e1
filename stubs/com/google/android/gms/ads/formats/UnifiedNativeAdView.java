/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. The view a native ad is bound to: setNativeAd() makes
 * its asset views report clicks to the ad.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView, callToActionView, iconView, starRatingView, imageView, bodyView;
    private MediaView mediaView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public View getIconView() {
        return iconView;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public View getImageView() {
        return imageView;
    }

    /**
     * Only click listeners are set here, replacing any the asset views already had; no impression
     * is recorded, whereas the real view also tracks impressions for the bound ad.
     */
    public void setNativeAd(final UnifiedNativeAd ad) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.performClick();
            }
        };
        for (View view : new View[]{headlineView, callToActionView, iconView, starRatingView, imageView, bodyView, mediaView}) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
    }
}
