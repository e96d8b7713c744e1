/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. The placements registered by DuAdNetwork.init():
 * their ids and the Audience Network placement of each.
 */
package com.duapps.ad;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementConfig {
    private static PlacementConfig instance;
    private final Map<Integer, String> placements = new LinkedHashMap<>();

    public static synchronized PlacementConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PlacementConfig();
        }
        return instance;
    }

    public static String getPlacementKey(Context context) {
        return context.getPackageName();
    }

    public synchronized void update(String config) {
        placements.clear();
        try {
            JSONArray natives = new JSONObject(config).optJSONArray("native");
            for (int i = 0; natives != null && i < natives.length(); i++) {
                JSONObject placement = natives.getJSONObject(i);
                JSONArray fbids = placement.optJSONArray("fbids");
                placements.put(placement.getInt("pid"), fbids == null ? null : fbids.optString(0, null));
            }
        } catch (JSONException e) {
            Logger.logThrowable("PlacementConfig", "bad config", e);
        }
    }

    public synchronized Collection<Integer> getPlacementIds() {
        return placements.keySet();
    }

    public synchronized String getPlacementId(int sid) {
        return placements.get(sid);
    }
}
