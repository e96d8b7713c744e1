/*
 * Shows a second VIP trial dialog: a three-page swipeable pager of benefits with dot indicators, a
 * start-trial button, and a use-free option that appears only on the last page. onCreate logs the
 * show and registers a local receiver for the billing result action, which onDestroy removes.
 * onCreateView binds the views and the page listener, and onStart builds the pages and the
 * adapter. The trial button starts a subscription purchase whose success or failure the receiver
 * logs. The use-free option and the back key both log an event and close the dialog, and the
 * use-free option also asks MainActivity for its splash.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.rate.animation.FadeInAnimator;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.util.VipConstants;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.adapter.ViewListPagerAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.view.VipGuideView;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VipGuideSecondFragment extends BaseDialogFragment {
    /**
     * Rebuilt from scratch in each onStart and handed to a new pager adapter.
     */
    private List<View> guidePages = new ArrayList<>();
    private Guide2PurchaseReceiver receiver;
    private TextView useFreeText;
    private ViewPager viewPager;
    /**
     * guideImageIds, mainDescIds and subDescIds are parallel: index i of each fills page i. All
     * three, like indicators, must hold exactly three entries to match the loops bounded by 3.
     */
    private int[] guideImageIds = new int[]{
            R.drawable.img_vip_guide1,
            R.drawable.img_vip_guide2,
            R.drawable.img_vip_guide3
    };
    private int[] mainDescIds = new int[]{
            R.string.vip_guide_main_desc1,
            R.string.vip_guide_main_desc2,
            R.string.vip_guide_main_desc3
    };
    private int[] subDescIds = new int[]{
            R.string.vip_guide_sub_desc1,
            R.string.vip_guide_sub_desc2,
            R.string.vip_guide_sub_desc3
    };
    /**
     * Filled in onCreateView from indicator1 to indicator3; each index matches a page position.
     */
    private ImageView[] indicators = new ImageView[3];
    private View.OnClickListener clickListener = this::onViewClick;

    public static VipGuideSecondFragment newInstance(String from) {
        Bundle args = new Bundle();
        args.putString("from", from);
        VipGuideSecondFragment fragment = new VipGuideSecondFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        AppUtils.logEvent(context, "vip_guide2_show");
        // Reuses an existing receiver if one is still held, then registers it for the
        // play_buy_result action; onDestroy unregisters it and drops the reference.
        if (receiver == null) {
            receiver = new Guide2PurchaseReceiver();
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver,
                new IntentFilter(VipConstants.buildVipSdkAction(activity, "play_buy_result"))
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // These lookups read contentView only after the super call.
        viewPager = contentView.findViewById(R.id.vipBenefitVp);
        useFreeText = contentView.findViewById(R.id.useFreeTv);
        indicators[0] = contentView.findViewById(R.id.indicator1);
        indicators[1] = contentView.findViewById(R.id.indicator2);
        indicators[2] = contentView.findViewById(R.id.indicator3);
        // Keeps the dots and the use-free text in step with the selected page; before any
        // selection, their state is whatever the layout defines.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: moving to page 1 sets indicator 1 to shape_dot_selected, and indicators
                // 0 and 2 to shape_dot.
                for (int i = 0; i < 3; i++) {
                    if (i == position) {
                        indicators[i].setImageResource(R.drawable.shape_dot_selected);
                    } else {
                        indicators[i].setImageResource(R.drawable.shape_dot);
                    }
                }

                // The use-free text fades in only on the last page (position 2); leaving that page
                // makes it INVISIBLE, so its space in the layout is kept.
                if (position == 2) {
                    FadeInAnimator.fadeIn(useFreeText).start();
                    useFreeText.setVisibility(View.VISIBLE);
                } else if (useFreeText.isShown()) {
                    useFreeText.setVisibility(View.INVISIBLE);
                }
            }
        });

        useFreeText.setOnClickListener(clickListener);
        contentView.findViewById(R.id.startTrialTv).setOnClickListener(clickListener);
        return contentView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vip_guide2;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back handling is replaced by an exit event and a plain dismiss.
        return new Dialog(context, getTheme()) {
            @Override
            public void onBackPressed() {
                AppUtils.logEvent(context, "vip_guide2_exit");
                dismiss();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing first stops pages from piling up when onStart runs again; a fresh adapter then
        // replaces the previous one.
        guidePages.clear();
        for (int i = 0; i < 3; i++) {
            VipGuideView vipGuideView = new VipGuideView(context);
            // Each VipGuideView gets the drawable, main text and sub text ids for its index.
            vipGuideView.setGuideContent(guideImageIds[i], mainDescIds[i], subDescIds[i]);
            guidePages.add(vipGuideView);
        }

        ViewListPagerAdapter pagerAdapter = new ViewListPagerAdapter(guidePages);
        viewPager.setAdapter(pagerAdapter);
    }

    private void onViewClick(View view) {
        if (view.getId() == R.id.startTrialTv) {
            // Same product and type as the first guide; the dialog stays open and the receiver
            // logs the outcome.
            BillingAgent.getInstance(activity).startPurchase(
                    "sub_monthly_try",
                    "subs"
            );

            AppUtils.logEvent(context, "vip_guide2_try_click");
        } else if (view.getId() == R.id.useFreeTv) {
            // Requires a MainActivity host; dismissal is delayed 320 ms on the current thread's
            // Handler and allows state loss, so the splash is requested first.
            AppUtils.logEvent(context, "vip_guide2_close");
            ((MainActivity) context).showSplash();
            new Handler().postDelayed(this::dismissGuide, 320);
        }
    }

    private void dismissGuide() {
        dismissAllowingStateLoss();
    }

    private class Guide2PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> values = new HashMap<>();
            // vip_type and vpn_connected are sampled when the result arrives; vpn_connected is
            // "true" or "false".
            values.put("vip_type", BillingAgent.currentSku);
            values.put("vpn_connected", String.valueOf(VpnConnectManager.getExistingInstance().isVpnRunning()));
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                AppUtils.logEventWithParams(context, "vip_guide2_succ", values);
            } else {
                // A missing code defaults to 999, so every failure event carries a reason.
                int code = intent.getIntExtra("play_buy_failed_code", 999);
                values.put("reason", String.valueOf(code));
                AppUtils.logEventWithParams(context, "vip_guide2_fail", values);
            }
        }
    }
}
