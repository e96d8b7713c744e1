/*
 * Run as a task, it first flags network init in the "video_pref_def" preferences, then saves the
 * common request parameters there as JSON under "key_vsdk_params". A preference error in the first
 * step is ignored, and one in the second is logged.
 */
package com.duapps.ad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONStringer;

public final class CommonParamsSaver implements Runnable {
    final Context appContext;

    public CommonParamsSaver(Context context) {
        appContext = context;
    }

    @Override
    public final void run() {
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("video_pref_def", Context.MODE_PRIVATE);
            prefs.edit().putInt("du_ad_network_init", 1).apply();
        } catch (Exception e) {
        }
        //save common params
        Context context = appContext;
        // Built outside the try, so an exception here escapes run.
        List<NameValuePair> nparams = RequestParams.build(context, PlacementConfig.getPlacementKey(context), true);
        try {
            SharedPreferences sPref = context.getSharedPreferences("video_pref_def", Context.MODE_PRIVATE);
            JSONStringer js = new JSONStringer();

            // array() returns the same stringer, so js.toString() later yields the whole array.
            JSONStringer aObj = js.array();
            for (NameValuePair nv : nparams) {
                // Each pair becomes one object; for example, the pair a=1 gives
                // [{"name":"a","value":"1"}].
                aObj.object().key("name").value(nv.getName()).key("value").value(nv.getValue()).endObject();
            }
            aObj.endArray();

            String jsString = js.toString();
            SharedPreferences.Editor editor = sPref.edit();
            editor.putString("key_vsdk_params", jsString);
            editor.apply();
        } catch (Exception e) {
            Logger.log("commonParams", "error in save common params:" + e.getMessage());
        }
    }
}
