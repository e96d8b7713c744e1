package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Test-only access to the billing stand-in: its paid switch and the purchases it owns. */
public final class StandInStore {

    public static void reset() {
        BillingClient.paid = false;
        synchronized (BillingClient.owned) {
            BillingClient.owned.clear();
        }
    }

    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    /** Makes the store own a purchase bought at purchaseTime. */
    public static void own(String skuType, String sku, String token, long purchaseTime) throws JSONException {
        Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA.test." + token)
                .put("packageName", "free.vpn.unblock.proxy.vpn.master.usavpn").put("productId", sku)
                .put("purchaseTime", purchaseTime).put("purchaseToken", token).toString(), "test-signature");
        synchronized (BillingClient.owned) {
            BillingClient.ownedOf(skuType).add(purchase);
        }
    }
}
