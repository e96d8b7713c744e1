/*
 * Overrides only the buy path, so BUY requests go to /v3/purchase/ on the chosen server.
 */
package co.mellevel.lib.vip.service;

import android.app.Activity;

public class V3PurchaseUrls extends BaseServiceUrls {

    @Override
    public String getBuyPath() {
        return "/v3/purchase/";
    }

    @Override
    public void onActivity(Activity activity) {

    }
}
