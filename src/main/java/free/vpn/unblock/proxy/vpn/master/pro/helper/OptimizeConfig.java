/*
 * Decides from a remote JSON config whether the optimize feature applies to the device's country,
 * using enable and disable lists under one root key.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;

import co.mellevel.lib.cache.FirebaseConfigManager;

import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptimizeConfig {

    /**
     * Returns an empty list when the config or the root key is absent. Entries are uppercased so
     * they match the uppercased country code.
     */
    private static ArrayList<String> readCountryList(String keyRoot, String valueKey) {
        ArrayList<String> countryList = new ArrayList<>();
        JSONObject config = FirebaseConfigManager.getJson("vip_optimize_config.json");
        if (config != null && config.has(keyRoot)) {
            JSONObject rootObj = config.optJSONObject(keyRoot);
            JSONArray countryArray = rootObj.optJSONArray(valueKey);
            if (countryArray != null) {
                for (int i = 0; i < countryArray.length(); i++) {
                    countryList.add(countryArray.optString(i).toUpperCase(Locale.US));
                }
            }
        }
        return countryList;
    }

    public static boolean isOptimizeEnabled(Context context) {
        ArrayList<String> enablelist = readCountryList("server_ui_b", "enable");
        ArrayList<String> disablelist = readCountryList("server_ui_b", "disable");

        // 列表中的国家码均为大写
        String currentCountry = AppUtils.getCountryCode(context).toUpperCase(Locale.US);
        // An explicit enable entry wins; otherwise "ALL" enables every country not in the disable
        // list. Example: enable [ALL] and disable [de] give false for DE and true for FR.
        return enablelist.contains(currentCountry)
                || (enablelist.contains("ALL") && !disablelist.contains(currentCountry));
    }
}
