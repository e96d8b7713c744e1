/*
 * Drives in-app purchases for the VIP feature. A single process-wide agent tracks the activities
 * that requested it, launches billing flows through a BillingClientWrapper, and reacts to the
 * wrapper's setup, purchase, consume and error callbacks. Each store purchase not yet recorded as
 * processed is sent to the backend by a PurchaseVerifier thread. The backend's result updates the
 * saved connection membership, sends a verified broadcast, and consumes the two day-pass SKUs so
 * they can be bought again. Dialogs appear on the most recently registered activity, and only
 * while a purchase started through launchPurchase is in progress; per-token timestamps in
 * "billing.prefs" drive the retry windows in onPurchasesUpdated.
 */
package co.mellevel.lib.vip.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.json.DebugLog;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.common.VipFactory;
import co.mellevel.lib.vip.common.VipSdk;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.api.ServiceUrlProvider;
import co.mellevel.lib.vip.util.VipConstants;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as a lifecycle observer on every activity in activityStack, so onResume and onDestroy
 * fire for each of them.
 */
public class BillingAgent implements LifecycleObserver {

    private BillingClientWrapper billingClient;
    /**
     * Set by launchPurchase and cleared on any ON_DESTROY. The VIP page, the transform dialog, the
     * charge-failed dialog and the unavailable dialog all return early while it is false.
     */
    private boolean purchaseInProgress = false;
    /**
     * Activities in registration order. getLast() is the one every dialog, toast and preference
     * access uses, and the singleton is discarded once the stack empties.
     */
    private LinkedList<FragmentActivity> activityStack = new LinkedList<>();
    private List<PurchaseListener> listeners = new ArrayList<>();
    /**
     * Latest list delivered to onPurchasesUpdated, kept even when it is null or empty.
     */
    private List<Purchase> purchases;

    /**
     * Queued by launchPurchase when the client isn't ready, and replayed by onSetupFinished once
     * setup reports 0.
     */
    private String pendingSku;
    private String pendingOfferSku;
    private String pendingPayload;
    /**
     * Written on every launchPurchase call, even when no activity is registered.
     */
    public static String currentSku;

    private AlertDialog unavailableDialog;
    private Dialog errorDialog;


    private Dialog transformDialog;

    /**
     * Registers the first activity before creating the client, so getInstance then finds it
     * already in the stack and doesn't add a second observer for it.
     */
    private BillingAgent(FragmentActivity activity) {
        BillingListener listener = new BillingListener();
        if (!activityStack.contains(activity)) {
            activityStack.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }
        billingClient = new BillingClientWrapper(activity, listener);
    }

    private static BillingAgent sInstance;

    /**
     * Creates the agent on first use, or after the last registered activity was destroyed. Later
     * calls only append a new activity and observe its lifecycle, so the client built with the
     * first activity is reused.
     */
    public static BillingAgent getInstance(FragmentActivity activity) {
        if (sInstance == null) {
            sInstance = new BillingAgent(activity);
        }

        if (!sInstance.activityStack.contains(activity)) {
            sInstance.activityStack.addLast(activity);
            activity.getLifecycle().addObserver(sInstance);
        }

        return sInstance;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (billingClient != null) {
            //重连
            if (billingClient.getConnectionState() == 0) {
                // When the wrapper reports connection state 0, purchases are queried again so
                // anything bought while the activity was away reaches onPurchasesUpdated.
                billingClient.queryPurchases();
            }
        }

        if (!activityStack.isEmpty()) {
            BillingResumeHelper.onResume(activityStack.getLast());
        }
    }

    /**
     * Unregisters the most recently added activity. When none remain, the billing connection is
     * ended and the singleton cleared, so the next getInstance builds a new client.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Any destroy ends the in-progress state, so dialogs requested afterwards by a
        // still-running verifier are suppressed.
        purchaseInProgress = false;
        FragmentActivity activity = activityStack.pollLast();
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
        }

        if (activityStack.isEmpty()) {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            sInstance = null;
        }
    }

    public void queryPurchases() {
        if (billingClient != null) {
            billingClient.queryPurchases();
        }
    }

    public void querySkuDetails(final String type, final List<String> skuList, final SkuDetailsResponseListener listener) {
        if (billingClient != null) {
            billingClient.querySkuDetails(type, skuList, listener);
        }
    }

    /**
     * Called from the verifier thread, so the work is posted to the top activity's UI thread. It
     * closes all three dialogs, then hands the activity to the handler from VipFactory, logging
     * the exception when no handler type is found.
     */
    @SuppressLint("InflateParams")
    private void showVipPage() {
        if (activityStack.isEmpty()) {
            return;
        }

        final Activity activity = activityStack.getLast();
        if (!purchaseInProgress || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingAgent.this.dismissTransformDialog();
                BillingAgent.this.dismissErrorDialog();
                BillingAgent.this.dismissUnavailableDialog();
                try {
                    VipFactory.createVipHandler().onActivity(activity);
                } catch (AppTypeNotFoundException e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    /**
     * Builds the progress dialog once from layout_dlg_transform and reuses it until
     * dismissTransformDialog drops it; touching outside does not close it. The unavailable and
     * error dialogs are closed first, and any exception from show() is swallowed, leaving nothing
     * shown.
     */
    private void showTransformDialog() {
        if (transformDialog != null && transformDialog.isShowing()) {
            return;
        }

        if (activityStack.isEmpty()) {
            return;
        }

        final Activity activity = activityStack.getLast();
        if (activity.isFinishing() || !purchaseInProgress) {
            return;
        }
        if (transformDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_dlg_transform, null);
            TextView message = (TextView) contentView.findViewById(R.id.vip_transform_message);
            TextView title = (TextView) contentView.findViewById(R.id.vip_transform_title);
            message.setText(activity.getString(R.string.transform_vip_msg));
            title.setText(activity.getString(R.string.transform_vip_title));

            builder.setView(contentView);
            transformDialog = builder.create();
            transformDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissUnavailableDialog();
            dismissErrorDialog();
            transformDialog.show();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Posts to the UI thread. The cached dialog is discarded only when it was showing, so the next
     * showTransformDialog builds a fresh one with the then-current top activity.
     */
    private void dismissTransformDialog() {
        if (activityStack.isEmpty()) {
            return;
        }

        Activity activity = activityStack.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transformDialog != null && transformDialog.isShowing()) {
                    try {
                        transformDialog.dismiss();
                    } catch (Exception e) {
                    }
                    transformDialog = null;
                }
            }
        });
    }

    /**
     * Buys a plan with no offer SKU, and logs the click event after the launch attempt whether or
     * not the flow started.
     */
    public void startPurchase(String vipType, String payload) {
        launchPurchase(vipType, null, payload);

        VipSdk.logEvent("vip_purchase_click", "type", vipType);
    }

    /**
     * Starts the store flow on the top activity when the client is ready. Otherwise it saves the
     * request, shows a not-ready toast, and relies on onSetupFinished to call this again. The
     * in-progress flag is set before either branch, so later dialogs are allowed.
     */
    public void launchPurchase(String vipType, String vipOffer, String payload) {
        currentSku = vipType;
        if (activityStack.isEmpty()) {
            return;
        }

        Activity activity = activityStack.getLast();
        purchaseInProgress = true;
        if (billingClient != null && billingClient.isReady()) {
            if (TextUtils.isEmpty(vipOffer)) {
                billingClient.launchBillingFlow(activity, vipType, payload);
            } else {
                // An offer SKU is passed as the single entry of the old-SKU list for
                // launchBillingFlowWithOldSkus.
                ArrayList<String> offerSkus = new ArrayList<>();
                offerSkus.add(vipOffer);
                billingClient.launchBillingFlowWithOldSkus(activity, vipType, offerSkus, payload);
            }
            pendingSku = null;
            pendingPayload = null;
        } else {
            // A request queued here with an empty payload is never replayed, because
            // onSetupFinished requires both pendingSku and pendingPayload to be non-empty.
            pendingSku = vipType;
            pendingPayload = payload;
            pendingOfferSku = vipOffer;

            Toast.makeText(activity, R.string.tips_service_not_ready, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the two day-pass SKUs count as non-subscription. Every other SKU, including unknown
     * ones, is treated as a subscription and never consumed.
     */
    private static boolean isSubscriptionSku(String sku) {
        return !TextUtils.equals(sku, "vpn_day_30")
                && !TextUtils.equals(sku, "vpn_day_180");
    }

    /**
     * Unlike dismissUnavailableDialog, the reference is dropped even when the dialog is not
     * showing.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            try {
                errorDialog.dismiss();
            } catch (Exception ignore) {

            }
        }
        errorDialog = null;
    }

    /**
     * Shown when verification throws. It is suppressed when the top activity is finishing or no
     * purchase is in progress, so a verifier started from onResume without a launched purchase
     * shows nothing and only logs its stats events.
     */
    private void showChargeFailed(final Purchase purchase) {
        if (activityStack.isEmpty()) {
            return;
        }

        final Activity activity = activityStack.getLast();
        if (activity.isFinishing() || !purchaseInProgress) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingAgent.this.dismissTransformDialog();
                BillingAgent.this.dismissErrorDialog();
                BillingAgent.this.dismissUnavailableDialog();

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry shows the progress dialog and starts a new verifier, which also
                        // restamps the token's start time in billing.prefs.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            BillingAgent.this.showTransformDialog();
                            new PurchaseVerifier(activity, BillingAgent.this, purchase).start();
                        } else {
                            // The English default applies only when the remote config is absent.
                            // If the config exists without premium_plan_default_feedback,
                            // optString yields an empty string and neither the prefill nor the
                            // source extra is added.
                            String alertMsg = "Can't become VIP after payment.";
                            JSONObject feedbackConfig = FirebaseConfigManager.getRemoteJson("premium_plan_feedback_config");
                            if (feedbackConfig != null) {
                                alertMsg = feedbackConfig.optString("premium_plan_default_feedback");
                            }

                            Intent feedbackIntent = new Intent(activity, ACFeedbackActivity.class);
                            // User id and token are attached only when a connection object exists.
                            if (SdkState.vpnConnection != null) {
                                feedbackIntent.putExtra("user_id", SdkState.vpnConnection.userId);
                                feedbackIntent.putExtra("token", SdkState.vpnConnection.token);
                            }

                            if (!TextUtils.isEmpty(alertMsg)) {
                                feedbackIntent.putExtra("default_expand_item", alertMsg);
                                feedbackIntent.putExtra("fb_source", 9);
                            }
                            activity.startActivity(feedbackIntent);
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.transform_error_title);
                builder.setMessage(R.string.error_charge_failed);
                builder.setPositiveButton(R.string.transform_retry, listener);
                builder.setNegativeButton(R.string.transform_feedback, listener);

                // builder.show() both creates and shows the dialog, and the result is kept so the
                // next dismissErrorDialog can close it.
                errorDialog = builder.show();
            }
        });
    }

    /**
     * 消耗 purchase，可以下次继续买
     */
    private void consumePurchase(final Purchase purchase) {
        if (activityStack.isEmpty()) {
            return;
        }

        Activity activity = activityStack.getLast();
        // Runs on the UI thread and consumes only if the client is ready. Otherwise nothing is
        // sent; because the verifier has already marked the token processed, a later
        // onPurchasesUpdated consumes it again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingClient.isReady()) {
                    billingClient.consume(purchase.getPurchaseToken());
                }
            }
        });
    }

    /**
     * Drops the cached dialog only when it was showing; a hidden one is reused by
     * showServiceUnavailable.
     */
    private void dismissUnavailableDialog() {
        if (unavailableDialog != null && unavailableDialog.isShowing()) {
            try {
                unavailableDialog.dismiss();
            } catch (Exception ignore) {
            }
            unavailableDialog = null;
        }
    }

    /**
     * Built once and reused. Retry shows the progress dialog and asks the wrapper to reconnect,
     * and onSetupFinished dismisses that dialog whenever setup reports back. Cancel only closes
     * the dialog.
     */
    private void showServiceUnavailable() {
        if (unavailableDialog != null && unavailableDialog.isShowing()) {
            return;
        }

        if (activityStack.isEmpty()) {
            return;
        }

        Activity activity = activityStack.getLast();
        if (!purchaseInProgress || activity.isFinishing()) {
            return;
        }

        if (unavailableDialog == null) {
            unavailableDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.vip_google_play_service_unavailable)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (billingClient != null) {
                                BillingAgent.this.showTransformDialog();
                                billingClient.retryConnection();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            unavailableDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissErrorDialog();
            dismissTransformDialog();
            unavailableDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Receives the wrapper's callbacks, which act on the top activity. Most return early when no
     * activity is registered, but onPurchasesUpdated first stores and forwards the list.
     */
    private class BillingListener implements BillingClientWrapper.BillingClientListener {

        @Override
        public void onSetupFinished(int responseCode) {
            BillingAgent.this.dismissTransformDialog();
            if (activityStack.isEmpty()) {
                return;
            }

            Activity activity = activityStack.getLast();
            // billing unavailable
            if (responseCode == 3) {
                // Code 3 logs an event with the country and records billing as unavailable. Every
                // other code, including -1, records it as available.
                Map<String, String> params = new HashMap<>();
                params.put("country", VipConstants.getCountryCode(activity));
                StatsTracker.logEventWithMap(activity, "vip_billing_service_unavailable", params);

                activity.getSharedPreferences("billing.prefs", 0)
                        .edit()
                        .putBoolean("is_billing_available", false)
                        .apply();
            } else {
                activity.getSharedPreferences("billing.prefs", 0)
                        .edit()
                        .putBoolean("is_billing_available", true)
                        .apply();
            }

            // -1 brings up the retry dialog, which itself appears only while a purchase is in
            // progress.
            if (responseCode == -1) {
                showServiceUnavailable();
            }

            if (responseCode == 0) {
                // Replays a request queued by launchPurchase, then clears all three pending fields
                // so it runs only once.
                if (!activity.isFinishing()
                        && !TextUtils.isEmpty(pendingSku)
                        && !TextUtils.isEmpty(pendingPayload)) {
                    launchPurchase(pendingSku, pendingOfferSku, pendingPayload);
                    pendingSku = null;
                    pendingPayload = null;
                    pendingOfferSku = null;
                }
            }
        }

        @Override
        public void onConsumed(String purchaseToken, int responseCode) {
            if (activityStack.isEmpty()) {
                return;
            }

            Activity activity = activityStack.getLast();
            // On success, both the consuming and processed records for the token are cleared, so
            // the same consumable SKU can be bought and verified again.
            if (responseCode == 0) {
                PurchaseRecords.clearConsuming(activity, purchaseToken);
                PurchaseRecords.removeProcessed(activity, purchaseToken);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // Listeners get every update, including null or empty lists, before any activity
            // check.
            purchases = purchaseList;
            for (PurchaseListener listener : listeners) {
                listener.onPurchasesUpdated(purchases);
            }

            if (activityStack.isEmpty()) {
                return;
            }

            Activity activity = activityStack.getLast();
            if (purchaseList == null || purchaseList.isEmpty()) {
                return;
            }

            for (Purchase purchase : purchaseList) {
                if (PurchaseRecords.isProcessed(activity, purchase.getPurchaseToken())) {//Purchase已处理过
                    //非订阅，消耗purchase
                    if (!BillingAgent.isSubscriptionSku(purchase.getSku())) {
                        // A processed consumable is marked as consuming and sent for consumption
                        // on every update, until onConsumed clears its records.
                        PurchaseRecords.markConsuming(activity, purchase.getPurchaseToken());
                        billingClient.consume(purchase.getPurchaseToken());
                    }

                    //处理了订阅失败的情况
                    if (PurchaseRecords.isVerifying(activity, purchase.getPurchaseToken())) {
                        // A leftover verifying flag on a processed token is cleared.
                        PurchaseRecords.clearVerifying(activity, purchase.getPurchaseToken());
                    }
                } else {//未处理，走购买流程
                    SharedPreferences purchasePref = activity.getSharedPreferences("billing.prefs", 0);
                    // The verifier's start time for this token. It is 0 when no verifier has run,
                    // which makes both time windows below pass.
                    long purchaseTime = purchasePref.getLong(purchase.getPurchaseToken(), 0);

                    //订阅失败，界面没关闭情况
                    if (PurchaseRecords.isVerifying(activity, purchase.getPurchaseToken())
                            && (System.currentTimeMillis() - purchaseTime) <= 120000) {
                        // Verification started within the last 120000 ms is assumed still running
                        // and skipped. For example, a token stamped 90 s ago gives 90000 ≤ 120000
                        // and is left alone, while one stamped 150 s ago falls through.
                        continue;
                    }

                    if (SdkState.isSessionActive()) {
                        // Verifies only with an active session and when more than 60000 ms have
                        // passed since the last stamp. A token stamped 30 s ago without a
                        // verifying flag therefore waits for a later update; the new verifier
                        // restamps the time.
                        if (System.currentTimeMillis() - purchaseTime > 60000) {
                            //非本次购买产生的purchase，验证
                            Map<String, String> params = new HashMap<>();
                            params.put("country", VipConstants.getCountryCode(activity));
                            StatsTracker.logEventWithMap(activity, "vip_purchase_success", params);

                            // The SKU is marked purchased and the token verifying before the
                            // thread starts, so an update inside the 120000 ms window skips this
                            // token.
                            VipConstants.markSkuPurchased(activity, purchase.getSku(), true);
                            PurchaseRecords.markVerifying(activity, purchase.getPurchaseToken());
                            BillingAgent.this.showTransformDialog();
                            PurchaseVerifier purchaseVerifier = new PurchaseVerifier(activity, BillingAgent.this, purchase);
                            purchaseVerifier.start();
                        }
                    }
                }
            }
        }

        @Override
        public void onBillingUnavailable() {
            showServiceUnavailable();
        }

        @Override
        public void onPlayError(int responseCode) {
            // The toast appears only when the progress dialog was showing. The error event with
            // the code and country is logged in every case.
            if (activityStack.isEmpty()) {
                return;
            }

            Activity activity = activityStack.getLast();
            if (transformDialog != null && transformDialog.isShowing()) {
                dismissTransformDialog();
                Toast.makeText(activity, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
            }

            Map<String, String> params = new HashMap<>();
            params.put("error_code", String.valueOf(responseCode));
            params.put("country", VipConstants.getCountryCode(activity));
            StatsTracker.logEventWithMap(activity, "play_billing_console_error", params);
        }

    }


    /**
     * Verifies one purchase with the backend on its own thread. It holds the agent only weakly and
     * uses the application context, so the agent may be collected while the request runs; the
     * page, dialog and consume steps are then skipped.
     */
    private static class PurchaseVerifier extends Thread {
        private WeakReference<BillingAgent> agentRef;
        private Purchase purchase;
        private Context appContext;

        /**
         * Stamps the token with the current time in billing.prefs on the caller's thread, before
         * start(). onPurchasesUpdated measures its 60000 ms and 120000 ms windows from this stamp.
         */
        PurchaseVerifier(Context context, BillingAgent agent, Purchase purchase) {
            this.appContext = context.getApplicationContext();
            this.agentRef = new WeakReference<>(agent);
            this.purchase = purchase;
            appContext.getSharedPreferences("billing.prefs", 0)
                    .edit()
                    .putLong(purchase.getPurchaseToken(), System.currentTimeMillis())
                    .apply();
        }

        /**
         * True when the expiry's calendar day, in the default time zone, is today or later. Same
         * month and year with day 14 against today 14 gives 15 > 14, true, while day 13 gives 14 >
         * 14, false. A missing expire_time reads as 0, the epoch year, which is earlier and so
         * false.
         */
        private boolean isExpiringToday(long expireTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(expireTime);
            int expireYear = calendar.get(Calendar.YEAR);
            int expireMonth = calendar.get(Calendar.MONTH);
            int expireDay = calendar.get(Calendar.DAY_OF_MONTH);

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int nowYear = calendar.get(Calendar.YEAR);
            int nowMonth = calendar.get(Calendar.MONTH);
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);


            return expireYear > nowYear
                    || expireYear == nowYear && (expireMonth > nowMonth
                    || expireMonth == nowMonth && expireDay + 1 > nowDay);
        }

        /**
         * Sends a broadcast whose action comes from VipConstants.buildVipSdkAction with
         * vip_order_verified.
         */
        private void sendVerifiedBroadcast() {
            Intent vipIntent = new Intent(VipConstants.buildVipSdkAction(appContext, "vip_order_verified"));
            appContext.sendBroadcast(vipIntent);
        }

        @Override
        public void run() {
            super.run();

            // Backup servers are loaded before the request. The identity fields are added only
            // when a connection object exists.
            VpnUtils.loadBackupServers();
            try {
                JSONObject jsonObject = new JSONObject();
                if (SdkState.vpnConnection != null) {
                    jsonObject.put("uid", SdkState.vpnConnection.uid);
                    jsonObject.put("token", SdkState.vpnConnection.token);
                    jsonObject.put("user_id", SdkState.vpnConnection.userId);
                }

                int serviceType;
                // Maps the SKU to the numeric service_type sent to the backend. Several SKUs share
                // a value, and any SKU not listed gets 2.
                switch (purchase.getSku()) {
                    case "vpn_sub_month_try":
                    case "vpn_sub_month_try_b":
                    case "sub_monthly_try":
                    case "vpn_sub_1month_trial":
                        serviceType = 100007;
                        break;
                    case "vpn_sub_year_try":
                    case "sub_yearly_try":
                        serviceType = 300007;
                        break;
                    case "vpn_sub_month":
                    case "sub_monthly_save":
                    case "vpn_sub_month1":
                        serviceType = 1;
                        break;
                    case "sub_yearly_save":
                    case "vpn_sub_year1":
                        serviceType = 3;
                        break;
                    case "vpn_sub_week":
                    case "sub_weekly_try":
                        serviceType = 1;
                        break;
                    case "vpn_day_30":
                        serviceType = 30;
                        break;
                    case "vpn_day_180":
                        serviceType = 180;
                        break;
                    case "vpn_sub_year":
                        serviceType = 365;
                        break;
                    default:
                        serviceType = 2;
                        break;
                }
                jsonObject.put("service_type", serviceType);
                jsonObject.put("orderId", purchase.getOrderId());
                jsonObject.put("packageName", purchase.getPackageName());
                jsonObject.put("productId", purchase.getSku());
                jsonObject.put("purchaseTime", purchase.getPurchaseTime());
                jsonObject.put("purchaseToken", purchase.getPurchaseToken());
                jsonObject.put("data_signature", purchase.getSignature());

                /*info*/
                jsonObject.put("app_version", VipConstants.getAppVersionName(appContext));
                // Client details sent alongside the order: app, Play services and OS versions,
                // root state and country.
                jsonObject.put("gms_version", VipConstants.getVersionName(appContext, "com.google.android.gms"));
                jsonObject.put("sys_version", VipConstants.getOsVersion());
                jsonObject.put("isRoot", String.valueOf(VipConstants.isRooted()));
                jsonObject.put("country", VipConstants.getCountryCode(appContext));

                // VPN state is sent, plus the current server's country while the VPN runs.
                VpnConnectManager manager = VpnConnectManager.getExistingInstance();
                boolean isConnected = manager.isVpnRunning();
                jsonObject.put("vpn_connected", String.valueOf(isConnected));
                if (isConnected) {
                    VpnServer vpnServer = manager.getCurrentServer();
                    if (vpnServer != null)
                        jsonObject.put("vpn_country", vpnServer.country);
                }

                String buyUrl = VipFactory.createVipHandler().getServiceUrl(ServiceUrlProvider.UrlType.BUY);
                // Blocking POST to the BUY URL. Any network or JSON parse failure jumps to the
                // catch block, which shows the charge-failed dialog.
                String result = ApiHttpClient.getInstance().post(buyUrl, jsonObject);
                JSONObject jsonResult = new JSONObject(result);

                // Once a JSON response parses, the token is marked processed and no longer
                // verifying regardless of the code, so onPurchasesUpdated will not verify it
                // again.
                PurchaseRecords.markProcessed(appContext, purchase.getPurchaseToken());
                PurchaseRecords.clearVerifying(appContext, purchase.getPurchaseToken());

                int code = jsonResult.getInt("code");
                BillingAgent agent = agentRef.get();
                JSONObject data = jsonResult.getJSONObject("data");
                // Success needs code 0 or 2, a data object, and an expiry day not before today.
                // getJSONObject throws when data is missing, which leads to the catch block
                // instead.
                if ((code == 0 || code == 2)
                        && data != null
                        && isExpiringToday(data.optLong("expire_time"))) {
                    // The success events and the VIP page are triggered only when the SDK is not
                    // connected.
                    if (!SdkState.isConnected()) {
                        Map<String, String> params = new HashMap<>();
                        params.put("country", VipConstants.getCountryCode(appContext));
                        params.put("vip_type", purchase.getSku());
                        params.put("network", VpnUtils.getNetworkType(appContext));

                        StatsTracker.logEventWithMap(appContext, "vip_purchase_change_ok", params);
                        StatsTracker.logEventWithMap(appContext, "vip_change_succ", params);

                        if (agent != null) {
                            agent.showVipPage();
                        }
                    }

                    Gson gson = new Gson();
                    // Membership is parsed from the same data object, stored on the shared
                    // connection, saved, and announced by broadcast.
                    Membership membership = gson.fromJson(jsonResult.getJSONObject("data").toString(), Membership.class);

                    if (SdkState.vpnConnection.userId == 0) {
                        SdkState.vpnConnection.userId = data.optInt("user_id");
                    }
                    if (SdkState.vpnConnection != null) {
                        SdkState.vpnConnection.setMembership(membership);
                    }
                    VpnUtils.saveConnectionInfo(appContext, SdkState.vpnConnection);
                    sendVerifiedBroadcast();
                } else {
                    // Any other outcome logs failure events carrying the response code and VPN
                    // state.
                    Map<String, String> params = new HashMap<>();
                    params.put("country", VipConstants.getCountryCode(appContext));
                    params.put("vip_type", purchase.getSku());
                    params.put("message", String.valueOf(code));
                    params.put("vpn_connected", String.valueOf(manager.isVpnRunning()));
                    StatsTracker.logEventWithMap(appContext, "vip_purchase_change_fail", params);
                    StatsTracker.logEventWithMap(appContext, "vip_change_fail", params);
                }

                // Day passes are consumed whether verification succeeded or not, so they can be
                // bought again.
                if (!isSubscriptionSku(purchase.getSku())) {
                    PurchaseRecords.markConsuming(appContext, purchase.getPurchaseToken());//可以继续购买
                    if (agent != null) {
                        agent.consumePurchase(purchase);
                    }
                }

                // The progress dialog is closed after both success and failure codes.
                if (agent != null) {
                    agent.dismissTransformDialog();
                }
            } catch (Exception e) {
                //交易失败
                if (agentRef.get() != null) {
                    // When the exception comes before the records are updated, the token stays
                    // unprocessed, so a later onPurchasesUpdated can verify it again once its time
                    // window passes. The dialog is skipped if the agent was collected.
                    agentRef.get().showChargeFailed(purchase);
                }
                Map<String, String> params = new HashMap<>();
                params.put("country", VipConstants.getCountryCode(appContext));
                params.put("vip_type", purchase.getSku());
                StatsTracker.logEventWithMap(appContext, "vip_purchase_change_fail", params);
                StatsTracker.logEventWithMap(appContext, "vip_change_fail", params);
            }
        }
    }
}
