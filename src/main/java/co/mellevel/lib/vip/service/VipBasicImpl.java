package co.mellevel.lib.vip.service;

import android.app.Activity;
import android.content.Intent;

/**
 * The VIP service of app type 101 (this app): the base paths, and the VIP welcome page after a
 * verified purchase.
 */
public class VipBasicImpl extends BaseServiceUrls {

    @Override
    public void onActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "free.vpn.unblock.proxy.vpn.master.pro.activity.VipWelcomeActivity");
        activity.startActivity(intent);
    }
}
