/*
 * Stand-in for Google Play Billing 1.x's BillingClient (Play Billing is not served here). It is a
 * store that takes no payment: the connection succeeds, SKU details and every launched purchase
 * fail as when the store cannot be reached (SERVICE_UNAVAILABLE), and it owns nothing. Only tests,
 * through the package-private switch `paid`, make a launched purchase complete.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Set only by tests: launched purchases then complete and are owned. */
    static boolean paid;
    /** Owned purchases by SKU type (empty unless paid). */
    static final Map<String, List<Purchase>> owned = new HashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Play Billing binds to the Play Store service and may later report a disconnect, but this
     * stub always answers OK on the main looper and never calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Play Billing answers SERVICE_DISCONNECTED when it is not connected, but this stub makes no
     * readiness check. It ignores the activity and the old SKUs, and only the switch paid decides
     * the result.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code = paid ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE;
        final List<Purchase> bought = paid ? Collections.singletonList(buy(params)) : null;
        handler.post(() -> listener.onPurchasesUpdated(code, bought));
        return code;
    }

    private Purchase buy(BillingFlowParams params) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.stand-in." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", params.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString());
            Purchase purchase = new Purchase(json.toString(), "");
            synchronized (owned) {
                ownedOf(params.getSkuType()).add(purchase);
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Purchase> ownedOf(String skuType) {
        List<Purchase> list = owned.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            owned.put(skuType, list);
        }
        return list;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(ownedOf(skuType)));
        }
    }

    /**
     * The requested SKUs are ignored, and the answer is always SERVICE_UNAVAILABLE with an empty
     * list.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener skuListener) {
        handler.post(() -> skuListener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, new ArrayList<SkuDetails>()));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (List<Purchase> list : owned.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        list.remove(purchase);
                        code = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        final int result = code;
        handler.post(() -> consumeListener.onConsumeResponse(result, purchaseToken));
    }
}
