/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. The assets a native request asks for.
 */
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE, TEXT, CALL_TO_ACTION_TEXT, MAIN_IMAGE, ICON_IMAGE
    }

    final EnumSet<NativeAdAsset> assets;

    private RequestParameters(EnumSet<NativeAdAsset> assets) {
        this.assets = assets;
    }

    public static class Builder {
        private EnumSet<NativeAdAsset> assets = EnumSet.allOf(NativeAdAsset.class);

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            this.assets = EnumSet.copyOf(assets);
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(assets);
        }
    }
}
