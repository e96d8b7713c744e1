/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. The common parameters of a request.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
    public static List<NameValuePair> build(Context context, String placementKey, boolean withLocale) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("pkg", context.getPackageName()));
        params.add(new BasicNameValuePair("key", placementKey));
        params.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
        if (withLocale) {
            params.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        }
        return params;
    }
}
