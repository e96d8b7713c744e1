/*
 * Picks one promotion at random from the remote "promotion_config" list, weighted by each entry's
 * "ratio" (default 100) and skipping entries whose app package is already installed; returns null
 * when nothing qualifies or the config cannot be read.
 */
package co.mellevel.lib.ad.util;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.cache.FirebaseConfigManager;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionPicker {

    public static JSONObject pickPromotion(Context context) {
        JSONObject json = FirebaseConfigManager.getRemoteJson("promotion_config");
        if (json != null) {
            try {
                JSONArray jsonArray = json.getJSONArray("promotion");

                JSONArray filterArray = new JSONArray();
                int ratioTotal = 0;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject promotionJson = jsonArray.getJSONObject(i);
                    String pkgName = promotionJson.optString("app_pkg_name");

                    // Entries without a package name are always kept, since there is nothing to
                    // check as installed.
                    if (TextUtils.isEmpty(pkgName) || !AdUtils.isAppInstalled(context, pkgName)) {
                        filterArray.put(promotionJson);
                        ratioTotal += promotionJson.optInt("ratio", 100);
                    }
                }

                if (filterArray.length() == 0) {
                    return null;
                }

                Random random = new Random(System.currentTimeMillis());
                // A cumulative walk selects the entry; for example, weights 100 and 50 give a
                // total of 150, so draws 0 to 99 pick the first and 100 to 149 the second. With a
                // total of 0 the draw is 0, no cumulative sum exceeds it, and null is returned.
                int randomNum = 0 >= ratioTotal ? 0 : random.nextInt(ratioTotal);
                int ratio = 0;
                for (int i = 0; i < filterArray.length(); i++) {
                    JSONObject promotionJson = filterArray.getJSONObject(i);
                    ratio += promotionJson.optInt("ratio", 100);

                    if (randomNum < ratio) {
                        return promotionJson;
                    }
                }
            } catch (Exception e) {

            }
        }

        return null;
    }
}
