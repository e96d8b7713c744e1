/*
 * Swaps in shorter buy and bonus paths on top of BaseServiceUrls, keeping its app-list and promo
 * URLs.
 */
package co.mellevel.lib.vip.service;

import android.app.Activity;

public class PurchaseUrls extends BaseServiceUrls {

    @Override
    public String getBuyPath() {
        return "/purchase/";
    }

    @Override
    public void onActivity(Activity activity) {

    }

    @Override
    public String getBonusPath() {
        return "/bonus/";
    }
}
