/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. The data of a static native ad: the text assets
 * that were asked for, no images, and an about: privacy link.
 */
package com.mopub.nativeads;

public class StaticNativeAd extends BaseNativeAd {
    private final String adUnitId;
    private final RequestParameters parameters;

    StaticNativeAd(String adUnitId, RequestParameters parameters) {
        this.adUnitId = adUnitId;
        this.parameters = parameters;
    }

    private String asset(RequestParameters.NativeAdAsset asset, String value) {
        return parameters == null || parameters.assets.contains(asset) ? value : null;
    }

    public String getTitle() {
        return asset(RequestParameters.NativeAdAsset.TITLE, "Sample ad");
    }

    public String getText() {
        return asset(RequestParameters.NativeAdAsset.TEXT, "MoPub stand-in ad " + adUnitId);
    }

    public String getCallToAction() {
        return asset(RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, "Open");
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return "about:blank";
    }
}
