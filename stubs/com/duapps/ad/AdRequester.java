/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. The ad request engine: a request answers the
 * callback with the number of plain ads asked for (status 200).
 */
package com.duapps.ad;

import android.content.Context;

public class AdRequester {
    public static String source = "du";
    public static String SOURCE_KEY = "du_source";
    private static AdRequester instance;
    private int requestId;
    private long adId;

    public static synchronized AdRequester getInstance(Context context) {
        if (instance == null) {
            instance = new AdRequester();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public void load(int pid, AdCallback callback, Object extra, int count) {
        requestAds(pid, Math.max(count, 1), source, callback);
    }

    public void loadAds(Integer sid, String type, String sourceKey, String prefix, AdCallback<AdResponse> callback,
                        String mode, int count) {
        requestAds(sid, count, sourceKey, callback);
    }

    public synchronized void requestAds(int requestType, int count, String source, AdCallback<AdResponse> callback) {
        callback.onStart();
        AdResponse response = new AdResponse();
        response.requestId = ++requestId;
        for (int i = 0; i < count; i++) {
            AdInfo info = new AdInfo();
            info.adId = ++adId;
            info.key = source + "_" + requestType + "_" + info.adId;
            info.detail = "DU stand-in ad " + info.adId;
            info.packageName = "com.example.ad" + info.adId;
            response.ads.add(info);
        }
        callback.onResult(200, response);
    }
}
