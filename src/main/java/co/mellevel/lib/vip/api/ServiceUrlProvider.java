package co.mellevel.lib.vip.api;

import android.app.Activity;

/**
 * The VIP service of one app type: where its requests go, and what it shows once a purchase has
 * been verified.
 */
public interface ServiceUrlProvider {

    enum UrlType {
        BUY, BONUS, APP_LIST, VPN_AD
    }

    String getServiceUrl(UrlType urlType);

    void onActivity(Activity activity);
}
