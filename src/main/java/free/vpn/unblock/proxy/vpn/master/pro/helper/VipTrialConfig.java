/*
 * Answers two per-country purchase questions from the same remote JSON config. Country codes are
 * compared ignoring case, because getCountryCode may return a lowercase network code or an
 * uppercase locale code. The two checks default in opposite ways: trial is on unless blocked, and
 * double guide is off unless listed.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;

import co.mellevel.lib.cache.FirebaseConfigManager;

import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipTrialConfig {

    /**
     * 判断是否支持购买VIP试用
     *
     * @param context context
     * @return 是否支持
     */
    public static boolean isTrialAllowed(Context context) {
        JSONObject config = FirebaseConfigManager.getJson("vip_purchase_config.json");
        if (config == null) {
            return true;
        }

        // 通过国家判断是否开启试用
        JSONArray noTrialCountries = config.optJSONArray("no_trial_countries");
        String countryCode = AppUtils.getCountryCode(context);
        if (noTrialCountries != null) {
            for (int i = 0; i < noTrialCountries.length(); i++) {
                // Any match blocks the trial, while a missing array or no match keeps it. Example:
                // ["in"] with code IN returns false.
                if (noTrialCountries.optString(i).equalsIgnoreCase(countryCode)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 当前国家是否开启双重引导
     *
     * @param context context
     * @return 是否开启
     */
    public static boolean isDoubleGuideEnabled(Context context) {
        JSONObject config = FirebaseConfigManager.getJson("vip_purchase_config.json");
        if (config != null) {
            JSONArray doubleGuideCountries = config.optJSONArray("double_guide_countries");
            if (doubleGuideCountries != null) {
                String countryCode = AppUtils.getCountryCode(context);
                for (int i = 0; i < doubleGuideCountries.length(); i++) {
                    // An "all" entry enables the guide for every country, and it is tested before
                    // the per-country comparison for each element.
                    if (doubleGuideCountries.optString(i).equalsIgnoreCase("all")) {
                        return true;
                    } else if (doubleGuideCountries.optString(i).equalsIgnoreCase(countryCode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
