/*
 * Builds backend endpoint URLs by appending a path from an overridable getter to the base from
 * ApiUrlManager.randomServerUrl(). The VPN_AD type instead returns a fixed promo URL that ignores
 * that base. Subclasses change only the path getters, and onActivity does nothing here.
 */
package co.mellevel.lib.vip.service;

import android.app.Activity;

import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.vip.api.ServiceUrlProvider;

public class BaseServiceUrls implements ServiceUrlProvider {
    @Override
    public String getServiceUrl(UrlType urlType) {
        String serverUrl = ApiUrlManager.randomServerUrl();
        switch (urlType) {
            case BUY:
                return serverUrl + getBuyPath();
            case BONUS:
                return serverUrl + getBonusPath();
            case APP_LIST:
                return serverUrl + getAppListPath();
            case VPN_AD:
                return getPromoUrl();
        }
        // Any type not matched above gets the bare server base.
        return serverUrl;
    }

    @Override
    public void onActivity(Activity activity) {

    }

    public String getBuyPath() {
        return "/v3/service/buy/";
    }

    public String getBonusPath() {
        return "/service/bonus/";
    }

    public String getAppListPath() {
        return "/query/support_apps/";
    }

    public String getPromoUrl() {
        return "http://promo.vip-service.example/get_list";
    }
}
