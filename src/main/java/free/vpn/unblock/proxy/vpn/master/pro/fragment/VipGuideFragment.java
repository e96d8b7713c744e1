/*
 * Shows the first VIP trial dialog, logs its show, close and click events, and records the outcome
 * of purchases started from it. onCreate registers a local broadcast receiver for the billing
 * result action, and onDestroy unregisters it, so results are only logged while the dialog exists.
 * The close button hands off to either a second guide dialog or the host's splash, then dismisses
 * this dialog after a short delay. The trial button starts a subscription purchase, and the
 * receiver logs success or failure for any broadcast on that action.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.util.VipConstants;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.helper.VipTrialConfig;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.HashMap;
import java.util.Map;

public class VipGuideFragment extends BaseDialogFragment {
    private GuidePurchaseReceiver receiver;
    /**
     * When true, onDestroy logs the close event; the close button clears it after logging the
     * event itself, so one close is counted once.
     */
    private boolean trackCloseOnDestroy = true;
    /**
     * One listener is shared by both buttons and routed by view id in onViewClick.
     */
    private View.OnClickListener clickListener = this::onViewClick;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        if (receiver == null) {
            receiver = new GuidePurchaseReceiver();
        }
        // The action string is built by VipConstants for the play_buy_result key; this
        // registration is undone by the unregister in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver,
                new IntentFilter(VipConstants.buildVipSdkAction(context, "play_buy_result"))
        );
        AppUtils.logEvent(context, "vip_guide_show");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // contentView is read only after the super call above.
        contentView.findViewById(R.id.close_iv).setOnClickListener(clickListener);
        contentView.findViewById(R.id.vip_trial_tv).setOnClickListener(clickListener);
        return contentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (trackCloseOnDestroy) {
            AppUtils.logEvent(context, "vip_guide_close");
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * Stores the caller's tag under the "from" argument key; arguments set this way are restored
     * with the fragment.
     */
    public static VipGuideFragment newInstance(String from) {
        Bundle args = new Bundle();
        args.putString("from", from);
        VipGuideFragment fragment = new VipGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.close_iv:
                trackCloseOnDestroy = false;
                AppUtils.logEvent(context, "vip_guide_close");
                // The host context must be a FragmentActivity to show the second guide, or a
                // MainActivity for the splash path; otherwise the cast throws ClassCastException.
                if (VipTrialConfig.isDoubleGuideEnabled(context)) {
                    VipGuideSecondFragment fragment = VipGuideSecondFragment.newInstance("guide2");
                    fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "guide2");
                } else {
                    ((MainActivity) context).showSplash();
                }
                // Dismissal waits 320 ms on a Handler for the current thread's looper, so the next
                // screen is requested first; dismissAllowingStateLoss avoids the exception that
                // dismiss() throws once state has been saved.
                new Handler().postDelayed(this::dismissGuide, 320);
                break;

            case R.id.vip_trial_tv:
                // Starts a purchase of the sub_monthly_try product with type subs; the dialog
                // stays open and the outcome arrives through the receiver.
                BillingAgent.getInstance(activity).startPurchase(
                        "sub_monthly_try",
                        "subs"
                );
                AppUtils.logEvent(context, "vip_guide_click");
                break;
        }
    }

    private void dismissGuide() {
        dismissAllowingStateLoss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_vip_guide;
    }

    private class GuidePurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> values = new HashMap<>();
            // Both params are read when the broadcast arrives, not when the purchase began;
            // vpn_connected becomes the text "true" or "false".
            values.put("vip_type", BillingAgent.currentSku);
            values.put("vpn_connected", String.valueOf(VpnConnectManager.getExistingInstance().isVpnRunning()));
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                AppUtils.logEventWithParams(context, "vip_guide_succ", values);
            } else {
                // A missing failure code is reported as 999, so every failure event carries a
                // reason.
                int code = intent.getIntExtra("play_buy_failed_code", 999);
                values.put("reason", String.valueOf(code));
                AppUtils.logEventWithParams(context, "vip_guide_fail", values);
            }
        }
    }
}
