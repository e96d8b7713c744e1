/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. One ad of a response.
 */
package com.duapps.ad;

import android.text.TextUtils;

public class AdInfo {
    public String key;
    public String detail;
    public String packageName;
    public int kind;
    public int preload;
    public int status;
    public int type;
    public long adId;

    public boolean isValid() {
        return !TextUtils.isEmpty(packageName);
    }
}
