/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service that can't be had here:
 * no served version matches the calls of this app. The AdChoices mark shown next to a native ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
        setTextColor(Color.rgb(0x42, 0x42, 0x42));
    }
}
