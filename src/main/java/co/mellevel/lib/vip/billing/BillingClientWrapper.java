/*
 * Every request goes through execute, which runs it at once when connected; otherwise it queues
 * the request and starts a connection. The setup callback runs the queue only on success and then
 * queries purchases. A failed setup drops the queue, while a lost connection leaves it for the
 * next successful connect. The connecting flag keeps a second startConnection from starting while
 * one is pending. Store results arrive in onPurchasesUpdated, which broadcasts per SKU and routes
 * failures by response code.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import co.mellevel.lib.vip.util.VipConstants;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BillingAgent's connection to Play Billing: it connects at once, runs each request when the
 * connection is up (connecting first if it is not), and reports setup, purchases, consumption and
 * errors to its listener. The result of every launched purchase is also broadcast
 * (VipConstants.sendPlayBuyResult*). All calls and callbacks are on the main thread.
 */
public class BillingClientWrapper implements PurchasesUpdatedListener {

    /**
     * Receives setup results, consume results, purchase lists and failures sorted into unavailable
     * billing and other Play errors.
     */
    public interface BillingClientListener {
        void onSetupFinished(int responseCode);

        void onConsumed(String purchaseToken, int responseCode);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingUnavailable();

        void onPlayError(int responseCode);
    }

    private final Context context;
    private final BillingClientListener listener;
    private final BillingClient client;
    /**
     * Requests waiting for a connection; they run in order once setup succeeds.
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Tokens with a consume call in flight, so the same token is not consumed twice at once.
     */
    private final Set<String> consumingTokens = new HashSet<>();
    private boolean connected;
    private boolean connecting;
    /** The response of the last setup; SERVICE_DISCONNECTED before the first one and after a loss. */
    private int connectionState = BillingResponse.SERVICE_DISCONNECTED;
    /**
     * The SKU of the last launch, used in the failure broadcast because a failed purchase callback
     * carries no purchase.
     */
    private String launchedSku;

    public BillingClientWrapper(FragmentActivity activity, BillingClientListener listener) {
        this.context = activity.getApplicationContext();
        this.listener = listener;
        client = BillingClient.newBuilder(context).setListener(this).build();
        // Connecting in the constructor means the first requests usually find the client ready or
        // connecting.
        connect();
    }

    private void connect() {
        // While a connection is pending, further calls only wait for the pending result.
        if (connecting) {
            return;
        }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                connecting = false;
                connected = responseCode == BillingResponse.OK;
                connectionState = responseCode;
                listener.onSetupFinished(responseCode);
                // The queue is copied and cleared before anything runs, so it is empty while
                // requests execute. On a failed setup the copied requests are simply dropped.
                List<Runnable> requests = new ArrayList<>(pendingRequests);
                pendingRequests.clear();
                if (connected) {
                    for (Runnable request : requests) {
                        request.run();
                    }
                    // After each successful setup the held purchases are reported, so purchases
                    // made while disconnected are not missed.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
                connected = false;
                connectionState = BillingResponse.SERVICE_DISCONNECTED;
                // A lost service is reported through onSetupFinished too; queued requests stay
                // until a later connect succeeds.
                listener.onSetupFinished(BillingResponse.SERVICE_DISCONNECTED);
            }
        });
    }

    private void execute(Runnable request) {
        if (connected) {
            request.run();
        } else {
            pendingRequests.add(request);
            connect();
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        // Both this wrapper's flag and the client itself must say ready.
        return connected && client.isReady();
    }

    public void retryConnection() {
        connect();
    }

    public void endConnection() {
        pendingRequests.clear();
        connected = false;
        connectionState = BillingResponse.SERVICE_DISCONNECTED;
        client.endConnection();
    }

    /** Reports every purchase the store holds (one-time and subscriptions) to the listener. */
    public void queryPurchases() {
        execute(() -> {
            List<Purchase> purchases = new ArrayList<>();
            // Both SKU types are queried; a type whose query fails is skipped, and the listener
            // still gets the combined list, which may be empty.
            for (String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                Purchase.PurchasesResult result = client.queryPurchases(skuType);
                if (result.getResponseCode() == BillingResponse.OK && result.getPurchasesList() != null) {
                    purchases.addAll(result.getPurchasesList());
                }
            }
            listener.onPurchasesUpdated(purchases);
        });
    }

    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener skuListener) {
        execute(() -> client.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build(), skuListener));
    }

    /** skuType: "subs" or "inapp" (callers pass it as the payload; Billing 1.x takes none). */
    public void launchBillingFlow(Activity activity, String sku, String skuType) {
        launchBillingFlowWithOldSkus(activity, sku, null, skuType);
    }

    public void launchBillingFlowWithOldSkus(Activity activity, String sku, ArrayList<String> oldSkus, String skuType) {
        execute(() -> {
            launchedSku = sku;
            // a launch that fails is reported to onPurchasesUpdated as well
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setSku(sku).setType(skuType).setOldSkus(oldSkus).build());
        });
    }

    public void consume(String purchaseToken) {
        // add returns false when the token is already being consumed, so a duplicate call does
        // nothing; the token is freed when consumeAsync answers.
        if (!consumingTokens.add(purchaseToken)) {
            return;
        }
        execute(() -> client.consumeAsync(purchaseToken, (responseCode, token) -> {
            consumingTokens.remove(token);
            listener.onConsumed(token, responseCode);
        }));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // OK with purchases broadcasts success for each SKU, then hands the list on.
        if (responseCode == BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                VipConstants.sendPlayBuyResult(context, purchase.getSku(), true);
            }
            listener.onPurchasesUpdated(purchases);
            return;
        }

        // Failures broadcast with launchedSku, which is null if nothing was launched.
        VipConstants.sendPlayBuyResultWithCode(context, launchedSku, false, responseCode);
        // ITEM_ALREADY_OWNED re-queries so the owned purchase is reported. The unavailable and
        // disconnected codes go to onBillingUnavailable. USER_CANCELED gets only the broadcast,
        // and any other code goes to onPlayError.
        if (responseCode == BillingResponse.ITEM_ALREADY_OWNED) {
            queryPurchases();
        } else if (responseCode == BillingResponse.SERVICE_UNAVAILABLE
                || responseCode == BillingResponse.BILLING_UNAVAILABLE
                || responseCode == BillingResponse.SERVICE_DISCONNECTED) {
            listener.onBillingUnavailable();
        } else if (responseCode != BillingResponse.USER_CANCELED) {
            listener.onPlayError(responseCode);
        }
    }
}
