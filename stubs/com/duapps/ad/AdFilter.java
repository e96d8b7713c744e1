/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Keeps the valid ads of a response.
 */
package com.duapps.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdFilter {
    public static List<AdInfo> filterValidItems(Context context, List<AdInfo> items) {
        List<AdInfo> valid = new ArrayList<>();
        for (AdInfo item : items) {
            if (item != null && item.isValid()) {
                valid.add(item);
            }
        }
        return valid;
    }
}
