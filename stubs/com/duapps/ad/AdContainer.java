/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. An ad handed out by a loader.
 */
package com.duapps.ad;

import android.content.Context;

public class AdContainer {
    public final AdInfo info;

    public AdContainer(Context context, AdInfo info, AdLoader.Listener listener, String extra) {
        this.info = info;
    }
}
