/*
 * Subscription page that shows either a VIP info layout or a paywall where the user picks a
 * weekly, monthly or yearly trial and buys it. Static flags set by the start methods, plus the VIP
 * check in getLayoutId, choose the layout. For non-VIP users, setupPage wires the views, then
 * initBilling shows cached prices or queries the store, and SkuDetailsCallback caches and displays
 * fresh prices. Plan taps update the highlight and log an event, and purchase results arrive as a
 * local broadcast that StatBuyResultReceiver logs. Activation or order verification leads to
 * refreshIfVip, which recreates the page.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.common.VipSdk;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.util.VipConstants;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import free.vpn.unblock.proxy.vpn.master.pro.helper.OptimizeConfig;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SubscriptionActivity extends BaseActivity {

    /**
     * Static so startWithOptions can set it before any instance exists; the value persists across
     * instances until the next start call overwrites it.
     */
    private static boolean isStreamMode;
    private static boolean isSpecialLayout;
    private TextView[] priceViews;
    private ImageView[] checkImages;
    private FrameLayout[] planLayouts;
    private BillingAgent billingAgent;
    private SharedPreferences prefs;
    private String fromSource;
    private String selectedSku;
    private String weeklyPrice;
    private String monthlyPrice;
    private String yearlyPrice;
    private TextView autoRenewTipView;
    /**
     * Index into the three per-plan arrays: 0 weekly, 1 monthly, 2 yearly. It starts at 1 to match
     * the monthly default in selectedSku.
     */
    private int selectedPlan = 1;
    private StatBuyResultReceiver buyResultReceiver;
    private boolean isVipUser;
    /**
     * When true, every event name logged by this page gets a _b suffix.
     */
    private boolean uiBEnabled;

    private VpnActivateReceiver.ActivatedListener activatedListener = (result) -> onVipResult(result);
    private VipOrderVerifiedReceiver.OrderVerifiedCallback orderVerifiedCallback = () -> refreshIfVip();
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_close) {
                SubscriptionActivity.this.onBackPressed();
            } else if (v.getId() == R.id.layout_weekly) {
                selectPlan(0);
            } else if (v.getId() == R.id.layout_monthly) {
                selectPlan(1);
            } else if (v.getId() == R.id.layout_yearly) {
                selectPlan(2);
            } else if (v.getId() == R.id.tv_start_trial) {
                if (selectedPlan == 0) {
                    billingAgent.startPurchase("sub_weekly_try", "subs");
                } else if (selectedPlan == 1) {
                    billingAgent.startPurchase("sub_monthly_try", "subs");
                } else if (selectedPlan == 2) {
                    billingAgent.startPurchase("sub_yearly_try", "subs");
                }
            }
        }
    };

    public SubscriptionActivity() {
        selectedSku = "sub_monthly_try";
        priceViews = new TextView[3];
        checkImages = new ImageView[3];
        planLayouts = new FrameLayout[3];
    }

    public static void start(Context context, String source) {
        startWithOptions(context, source, false);
    }

    public static void startWithOptions(Context context, String source, boolean streamMode, int... options) {
        isStreamMode = streamMode;
        // Only a first option equal to 1 selects the special layout. start passes no options and
        // false, so it resets both static flags.
        isSpecialLayout = options.length != 0 && options[0] == 1;
        Intent intent = new Intent(context, SubscriptionActivity.class);
        intent.putExtra("from", source);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        // isVipUser is set here and read later by onCreate and setupPage, so the chosen layout and
        // the page setup agree. The VIP check wins over both flags, and stream mode wins over the
        // special layout.
        isVipUser = SdkState.isConnected();
        if (isVipUser) {
            return R.layout.activity_vip_info;
        } else if (isStreamMode) {
            return R.layout.activity_subscription2;
        } else if (isSpecialLayout) {
            return R.layout.activity_subscription3;
        } else {
            return R.layout.activity_subscription;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPage();
        if (!isVipUser) {
            // Only non-VIP pages register this receiver. It is registered on the local broadcast
            // manager for the SDK's play_buy_result action, so only in-process broadcasts reach
            // it.
            if(buyResultReceiver == null) {
                buyResultReceiver = new StatBuyResultReceiver();
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(buyResultReceiver,
                new IntentFilter(VipConstants.buildVipSdkAction(context, "play_buy_result")));
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the activation, order-verified and purchase-result listeners that initBilling
        // and onCreate may have added, then drops the receiver reference.
        VpnActivateReceiver.unregister(context, activatedListener);
        VipOrderVerifiedReceiver.removeListener(this, orderVerifiedCallback);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(buyResultReceiver);
        buyResultReceiver = null;
        super.onDestroy();
    }

    private void initBilling() {
        uiBEnabled = OptimizeConfig.isOptimizeEnabled(context);
        prefs = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        fromSource = getIntent().getStringExtra("from");
        VipSdk.logEvent("vip_enter_page", "from", fromSource);
        billingAgent = BillingAgent.getInstance(this);
        // Activation runs on the task executor only when needed. Its outcome returns through
        // activatedListener to onVipResult.
        if (ActivateThread.needActivation(context)) {
            TaskExecutor.getInstance().execute(new ActivateThread(context));
            VpnActivateReceiver.register(this, activatedListener);
        }
        // Cached prices go stale after 24 hours (86,400,000 ms). A missing timestamp reads as 0,
        // which always counts as expired. For example, prices stored 25 hours ago trigger a new
        // store query.
        boolean expired = System.currentTimeMillis() - prefs.getLong("refresh_price_millis", 0) > 24 * 60 * 60 * 1000L;
        weeklyPrice = prefs.getString("sub_weekly_try", null);
        monthlyPrice = prefs.getString("sub_monthly_try", null);
        yearlyPrice = prefs.getString("sub_yearly_try", null);
        // If any one price is missing, all three SKUs are queried again. Otherwise the cached
        // strings go straight to the views without contacting the store.
        if (expired || TextUtils.isEmpty(weeklyPrice) || TextUtils.isEmpty(monthlyPrice) || TextUtils.isEmpty(yearlyPrice)) {
            List<String> skuList = new ArrayList<>();
            skuList.add("sub_weekly_try");
            skuList.add("sub_monthly_try");
            skuList.add("sub_yearly_try");
            billingAgent.querySkuDetails(BillingClient.SkuType.SUBS, skuList, new SkuDetailsCallback(this));
        } else {
            updatePrices();
        }
        // Registered on every non-VIP page so that a later verified order runs refreshIfVip.
        VipOrderVerifiedReceiver.addListener(context, orderVerifiedCallback);
    }

    private void onVipResult(int result) {
        // Only result code 102 leads to a VIP check; any other activation result leaves the page
        // as it is.
        if (result == 102) {
            refreshIfVip();
        }
    }

    private void updatePrices() {
        // A view keeps its placeholder when its price is empty, so a partial store response
        // updates only the plans it covered.
        if (!TextUtils.isEmpty(weeklyPrice)) {
            priceViews[0].setText(formatPrice(R.string.weekly, weeklyPrice, R.string.unit_weekly));
        }
        if (!TextUtils.isEmpty(monthlyPrice)) {
            priceViews[1].setText(formatPrice(R.string.monthly, monthlyPrice, R.string.unit_monthly));
        }
        if (!TextUtils.isEmpty(yearlyPrice)) {
            priceViews[2].setText(formatPrice(R.string.yearly, yearlyPrice, R.string.unit_yearly));
        }
    }

    private void initViews() {
        findViewById(R.id.tv_start_trial).setOnClickListener(clickListener);
        autoRenewTipView = findViewById(R.id.tv_tips_auto_renew);
        // The auto-renew tip starts with the monthly wording because monthly is the default plan.
        autoRenewTipView.setText(getString(R.string.tips_auto_renew, getString(R.string.monthly).toLowerCase(Locale.US)));
        priceViews[0] = findViewById(R.id.tv_price_weekly);
        priceViews[1] = findViewById(R.id.tv_price_monthly);
        priceViews[2] = findViewById(R.id.tv_price_yearly);
        checkImages[0] = findViewById(R.id.iv_cb_weekly);
        checkImages[1] = findViewById(R.id.iv_cb_monthly);
        checkImages[2] = findViewById(R.id.iv_cb_yearly);
        planLayouts[0] = findViewById(R.id.layout_weekly);
        planLayouts[1] = findViewById(R.id.layout_monthly);
        planLayouts[2] = findViewById(R.id.layout_yearly);
        for (int i = 0; i < 3; i++) {
            planLayouts[i].setOnClickListener(clickListener);
        }
        // Placeholder labels built with a zero price, shown until real prices arrive.
        String[] priceUnits = new String[3];
        priceUnits[0] = formatPrice(R.string.weekly, "US$0", R.string.unit_weekly);
        priceUnits[1] = formatPrice(R.string.monthly, "US$0", R.string.unit_monthly);
        priceUnits[2] = formatPrice(R.string.yearly, "US$0", R.string.unit_yearly);
        for (int i = 0; i < 3; i++) {
            String price = priceUnits[i];
            // The span bolds everything before the first space of the formatted label.
            // updatePrices later replaces it with plain text, which drops the bold.
            int index = price.indexOf(" ");
            SpannableString ss = new SpannableString(price);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            ss.setSpan(styleSpan, 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceViews[i].setText(ss);
        }
    }

    private String formatPrice(@StringRes int priceId, String price, @StringRes int unitId) {
        // Fills the shared product-price format with the plan title, the price string exactly as
        // given, and the unit text.
        return getString(R.string.formatter_vip_product_price, getString(priceId), price, getString(unitId));
    }

    private void setupPage() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        findViewById(R.id.iv_close).setOnClickListener(clickListener);
        if (!isVipUser) {
            initViews();
            initBilling();
        }
    }

    private void refreshIfVip() {
        if (SdkState.isConnected()) {
            // recreate runs getLayoutId again, which now returns the VIP info layout, and
            // setupPage then skips the paywall and billing setup.
            recreate();
        }
    }

    private void selectPlan(int newPlanIndex) {
        // Tapping the plan that is already selected does nothing. Because monthly is preselected,
        // the first tap on monthly logs no event.
        if (newPlanIndex == selectedPlan) {
            return;
        }
        int titleId = -1;
        // The new plan is highlighted before selectedPlan changes, so the old index is still
        // available to reset the previous plan's look.
        planLayouts[newPlanIndex].setBackgroundResource(R.drawable.bg_vip_item_selected);
        checkImages[newPlanIndex].setImageResource(R.drawable.ic_vip_page_item_selected);
        planLayouts[selectedPlan].setBackgroundResource(R.drawable.bg_vip_item_normal);
        checkImages[selectedPlan].setImageResource(R.drawable.ic_vip_page_item_normal);
        selectedPlan = newPlanIndex;
        if (selectedPlan == 0) {
            selectedSku = "sub_weekly_try";
            titleId = R.string.weekly;
        } else if (selectedPlan == 1) {
            selectedSku = "sub_monthly_try";
            titleId = R.string.monthly;
        } else if (selectedPlan == 2) {
            selectedSku = "sub_yearly_try";
            titleId = R.string.yearly;
        }
        if (titleId != -1) {
            autoRenewTipView.setText(getString(R.string.tips_auto_renew, getString(titleId).toLowerCase(Locale.US)));
        }
        Map<String, String> map = new HashMap<>();
        map.put("vip_type", selectedSku);
        // The event records the chosen SKU, whether the VPN is running now, and stream mode; its
        // name comes from a string resource filled with fromSource.
        map.put("vpn_connected", String.valueOf(VpnConnectManager.getExistingInstance().isVpnRunning()));
        String event = getSourceString(R.string.stat_vip_page_click);
        map.put("is_stream", String.valueOf(isStreamMode));
        AppUtils.logEventWithVpnStateParams(context, uiBEnabled ? event + "_b" : event, map);
    }

    private String getSourceString(@StringRes int id) {
        return getString(id, fromSource);
    }

    private class SkuDetailsCallback implements SkuDetailsResponseListener {
        /**
         * updatePrices runs only if this reference still holds the activity. The price fields and
         * prefs are written either way.
         */
        private WeakReference<SubscriptionActivity> activityRef;

        SkuDetailsCallback(SubscriptionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private String parseCurrencySymbol(SkuDetails obj) {
            String price = obj.getPrice();
            // Returns the text before the first digit of the formatted price; for example, US$4.99
            // gives US$. An empty price falls back to US$, and a price with no digit at all falls
            // back to the currency code.
            if (TextUtils.isEmpty(price)) return "US$";
            int i;
            for (i = 0; i < price.length(); i++) {
                if (Character.isDigit(price.charAt(i))) {
                    break;
                }
            }
            if (i == price.length()) {
                return obj.getPriceCurrencyCode();
            }
            return price.substring(0, i);
        }

        @Override
        public void onSkuDetailsResponse(final int responseCode, List<SkuDetails> skuDetailsList) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                // The refresh time is saved before the list is read, so even an empty result marks
                // the prices fresh for 24 hours.
                prefs.edit().putLong("refresh_price_millis", System.currentTimeMillis()).apply();
                for (SkuDetails skuDetails : skuDetailsList) {
                    String price = skuDetails.getPrice();
                    // Every SKU overwrites currency_unit, so the last one in the list decides it.
                    // Each price is stored under its SKU id, the same key initBilling reads back.
                    prefs.edit().putString("currency_unit", parseCurrencySymbol(skuDetails))
                            .putString(skuDetails.getSku(), price).apply();
                    // Unknown SKUs are still cached in prefs but are not displayed.
                    switch (skuDetails.getSku()) {
                        case "sub_weekly_try":
                            weeklyPrice = price;
                            break;
                        case "sub_monthly_try":
                            monthlyPrice = price;
                            break;
                        case "sub_yearly_try":
                            yearlyPrice = price;
                            break;
                        default:
                            break;
                    }
                }
                SubscriptionActivity activity = activityRef.get();
                if (activity != null) {
                    activity.updatePrices();
                }
            }
        }
    }

    class StatBuyResultReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> map = new HashMap<>();
            // The SKU logged here comes from BillingAgent.currentSku, not from this page's
            // selectedSku.
            map.put("vip_type", BillingAgent.currentSku);
            map.put("vpn_connected", String.valueOf(VpnConnectManager.getExistingInstance().isVpnRunning()));
            map.put("is_stream", String.valueOf(isStreamMode));
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                String event = getSourceString(R.string.stat_vip_page_suss);
                AppUtils.logEventWithVpnStateParams(context, uiBEnabled ? event + "_b" : event, map);
            } else {
                // A failure broadcast without a code is logged with reason 999.
                int reason = intent.getIntExtra("play_buy_failed_code", 999);
                map.put("reason", String.valueOf(reason));
                String event = getSourceString(R.string.stat_vip_page_fail);
                AppUtils.logEventWithVpnStateParams(context, uiBEnabled ? event + "_b" : event, map);
            }
        }
    }

}
