/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. A loaded native ad: plain headline, body and call to
 * action, no icon, no image and no video; a click on a view it is bound to is reported to the
 * loader's ad listener (clicked, opened, left the app).
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

public class UnifiedNativeAd extends NativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private final String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public UnifiedNativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    public List<NativeAd.Image> getImages() {
        return new ArrayList<>();
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public String getHeadline() {
        return destroyed ? null : "Sample ad";
    }

    public String getBody() {
        return destroyed ? null : "AdMob stand-in ad " + adUnitId;
    }

    public String getCallToAction() {
        return destroyed ? null : "Open";
    }

    public Double getStarRating() {
        return null;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    void performClick() {
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdOpened();
            listener.onAdLeftApplication();
        }
    }
}
