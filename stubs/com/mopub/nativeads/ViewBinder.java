/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Which layout a renderer fills.
 */
package com.mopub.nativeads;

public class ViewBinder {
    private final int layoutId;

    private ViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final int layoutId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public ViewBinder build() {
            return new ViewBinder(layoutId);
        }
    }
}
