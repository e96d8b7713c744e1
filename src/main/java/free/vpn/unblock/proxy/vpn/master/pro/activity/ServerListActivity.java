/*
 * Server selection screen with one tab per plan: an optional festival tab for PlanType.EXT first,
 * then VIP and FREE, each a ServerListFragment in a ViewPager linked to a TabLayout. The tabs are
 * built through a delayed handler message. A server-list broadcast rebuilds them when the festival
 * tab name appears or disappears. fragments and tabTitles are parallel lists indexed by tab
 * position and must change together. A local purchase-result receiver logs statistics, and a
 * verified-order callback updates the screen; the statistic names take a "_b" suffix when
 * OptimizeConfig is enabled.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.utils.ActionNames;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.util.VipConstants;

import free.vpn.unblock.proxy.vpn.master.pro.adapter.ServerPagerAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;
import free.vpn.unblock.proxy.vpn.master.pro.helper.OptimizeConfig;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.ToastHelper;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListActivity extends BaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ServerPagerAdapter pagerAdapter;

    private VipResultReceiver vipResultReceiver;
    private ServerRefreshReceiver refreshReceiver;
    private List<ServerListFragment> fragments = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();
    /**
     * Holds the festival tab name last read from PreferenceStore; createFestivalTabView displays
     * it.
     */
    private String festivalServerName = null;
    /**
     * Whether both parallel lists currently start with the festival entry at index 0.
     */
    private boolean hasFestivalServer;
    /**
     * Decided once in onCreate; it is passed to every fragment and appends "_b" to several
     * statistic names.
     */
    boolean uiBEnabled;

    private final int MSG_BILLING = 101;
    private final int MSG_LOAD_TABS = 102;
    /**
     * handleMessage returns false, so Handler's own default handling also runs, and that does
     * nothing here.
     */
    private Handler handler = new Handler(this::handleMessage);

    private boolean handleMessage(Message msg) {
        if (msg.what == MSG_BILLING) {
            // Only obtains the BillingAgent instance. onCreate schedules this one second after
            // start, and only for users who are not VIP.
            BillingAgent.getInstance(this);
        } else if (msg.what == MSG_LOAD_TABS) {
            setupTabs();
        }
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VIP status is taken from whether SdkState reports a connection, and it decides below
        // whether billing and the order listener are set up.
        AppSession.isVip = SdkState.isConnected();
        uiBEnabled = OptimizeConfig.isOptimizeEnabled(context);
        initViews();

        // refreshReceiver is registered with the activity itself and is nulled again in onDestroy
        // after unregistering.
        if (refreshReceiver == null) {
            refreshReceiver = new ServerRefreshReceiver();
            registerReceiver(refreshReceiver, new IntentFilter(ActionNames.getBroadcastAction()));
        }
        if (vipResultReceiver == null) {
            vipResultReceiver = new VipResultReceiver();
        }
        // Purchase results arrive as a local broadcast whose action VipConstants builds from the
        // context.
        IntentFilter filter = new IntentFilter(VipConstants.buildVipSdkAction(context, "play_buy_result"));
        LocalBroadcastManager.getInstance(context).registerReceiver(vipResultReceiver, filter);

        // Only non-VIP users get the order-verified callback and the delayed billing setup.
        if (!AppSession.isVip) {
            VipOrderVerifiedReceiver.addListener(context, verifiedCallback);
            handler.sendEmptyMessageDelayed(MSG_BILLING, 1000);
        }
    }

    private void initViews() {
        tabLayout = findViewById(R.id.layout_tab);
        viewPager = findViewById(R.id.view_pager);
        // Tab setup runs 24 ms later through the handler instead of inline in onCreate.
        handler.sendEmptyMessageDelayed(MSG_LOAD_TABS, 24);
    }

    private void setupTabs() {
        // A non-empty ext tab name means a festival tab goes first. Example: the name "Holiday"
        // gives fragments EXT, VIP, FREE and titles Holiday, fast, free; an empty name gives only
        // VIP and FREE.
        festivalServerName = PreferenceStore.getInstance().getExtTabName();
        hasFestivalServer = !TextUtils.isEmpty(festivalServerName);
        if (hasFestivalServer) {
            fragments.add(ServerListFragment.newInstance(PlanType.EXT, uiBEnabled));
            tabTitles.add(festivalServerName);
            AppUtils.logEvent(context, AppUtils.getFormattedString(context, R.string.stat_vip_show, "server_festival"));
        } else {
            // Without a festival tab, the shown statistic uses "server", with "_b" appended when
            // uiBEnabled is true.
            String statShow = AppUtils.getFormattedString(context, R.string.stat_vip_show, "server");
            AppUtils.logEventWithVpnState(context, uiBEnabled ? statShow + "_b" : statShow);
        }

        fragments.add(ServerListFragment.newInstance(PlanType.VIP, uiBEnabled));
        fragments.add(ServerListFragment.newInstance(PlanType.FREE, uiBEnabled));
        tabTitles.add(getString(R.string.main_fast));
        tabTitles.add(getString(R.string.network_free_server));
        // The adapter receives the fragments list and setupWithViewPager creates the tabs from it;
        // updateTabTitles then applies tabTitles by the same index.
        pagerAdapter = new ServerPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(viewPager);
        updateTabTitles();
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered from where it was registered: refreshReceiver from the
        // activity, vipResultReceiver from LocalBroadcastManager.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        VipOrderVerifiedReceiver.removeListener(context, verifiedCallback);

        LocalBroadcastManager.getInstance(context).unregisterReceiver(vipResultReceiver);
        vipResultReceiver = null;

        super.onDestroy();
    }

    /**
     * Builds the festival tab view: the name single-line, bold, 12sp and in caps, with an icon on
     * the left 8 dp away, and colours from a state list so they follow selection.
     */
    private View createFestivalTabView() {
        TextView textView = new TextView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);

        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_tab_world_cup, 0, 0, 0);
        textView.setText(festivalServerName);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setAllCaps(true);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setTextColor(ContextCompat.getColorStateList(context, R.color.color_tab_text_world_cup));
        textView.setCompoundDrawablePadding(AppUtils.dpToPx(context, 8));
        return textView;
    }

    /**
     * Runs when an order is verified: it hides the try-free label if this layout has one and shows
     * a toast.
     */
    private VipOrderVerifiedReceiver.OrderVerifiedCallback verifiedCallback = () -> showServersRefreshing();

    private void showServersRefreshing() {
        if (findViewById(R.id.server_try_free_tv) != null) {
            findViewById(R.id.server_try_free_tv).setVisibility(View.INVISIBLE);
        }
        ToastHelper.getInstance().show(context, "Super Monster is refreshing servers");
    }

    /**
     * Titles are set by index, skipping tabs that do not exist; the festival tab at index 0 then
     * gets its custom view, which replaces the plain text display.
     */
    private void updateTabTitles() {
        for (int index = 0; index < tabTitles.size(); index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null) {
                tab.setText(tabTitles.get(index));
            }
        }
        if (hasFestivalServer) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.setCustomView(createFestivalTabView());
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (pagerAdapter != null) {
                // The newly selected fragment's spinner is set from whether ServerListThread is
                // still running.
                pagerAdapter.getFragment(position).setRefreshing(ServerListThread.isRunning());
            }

            TabLayout.Tab tab = tabLayout.getTabAt(position);
            // Statistics are chosen by comparing the tab's text with known titles; tabs without
            // text are skipped.
            if (tab == null || tab.getText() == null) return;
            String tabText = tab.getText().toString();
            if (tabText.equals(festivalServerName)) {
                AppUtils.logEvent(context, AppUtils.getFormattedString(context, R.string.stat_vip_show, "server_festival"));
            } else if (tabText.equals(getString(R.string.main_fast))) {
                AppUtils.logEvent(context, AppUtils.getFormattedString(context, R.string.stat_vip_show, "server"));
            } else if (tabText.equals(getString(R.string.network_free_server))) {
                String freeStat = AppUtils.getFormattedString(context, R.string.stat_vip_show, "free");
                AppUtils.logEvent(context, uiBEnabled ? freeStat + "_b" : freeStat);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_server_list;
    }

    class ServerRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only step 104 is handled; other steps, and a missing extra that reads as 0, are
            // ignored.
            int step = intent.getIntExtra("step", 0);
            if (step == 104) {
                for (ServerListFragment fragment : fragments) {
                    fragment.setRefreshing(false);
                }

                String tabName = PreferenceStore.getInstance().getExtTabName();
                // True exactly when the festival state changed: a tab exists but the name is now
                // empty (true == true), or no tab exists but a name now appears (false == false).
                // Unchanged state only refreshes the current adapter.
                if (hasFestivalServer == TextUtils.isEmpty(PreferenceStore.getInstance().getExtTabName())) {
                    if (!TextUtils.isEmpty(tabName)) {
                        // Inserting at index 0 keeps the festival entry first in both parallel
                        // lists.
                        fragments.add(0, ServerListFragment.newInstance(PlanType.EXT, uiBEnabled));
                        tabTitles.add(0, tabName);
                        festivalServerName = tabName;
                        hasFestivalServer = true;
                    } else {
                        fragments.remove(0);
                        tabTitles.remove(0);
                        hasFestivalServer = false;
                    }
                    // A new adapter is set because the number and order of pages changed; the
                    // linked TabLayout rebuilds its tabs, and updateTabTitles then renames them.
                    pagerAdapter = new ServerPagerAdapter(getSupportFragmentManager(), fragments);
                    viewPager.setAdapter(pagerAdapter);
                } else if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
                updateTabTitles();
            }
        }
    }

    class VipResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> params = new HashMap<>();
            // vip_type carries the current sku, and vpn_connected carries whether the VPN is
            // running, as a string.
            params.put("vip_type", BillingAgent.currentSku);
            params.put("vpn_connected", String.valueOf(VpnConnectManager.getExistingInstance().isVpnRunning()));
            // A missing extra counts as a failed purchase, which logs nothing.
            boolean successful = intent.getBooleanExtra("play_buy_successful", false);
            if (successful) {
                // The statistic name follows AppSession.trialTab: EXT gives "server_festival",
                // VIP gives "server" and FREE gives "free", each with "_b" when uiBEnabled is
                // set. Any other status logs nothing.
                if (PlanType.EXT == AppSession.trialTab) {
                    String statBuy = AppUtils.getFormattedString(context, R.string.stat_vip_try_succ, "server_festival");
                    AppUtils.logEventWithVpnStateParams(context, uiBEnabled ? statBuy + "_b" : statBuy, params);
                } else if (PlanType.VIP == AppSession.trialTab) {
                    String statBuy = AppUtils.getFormattedString(context, R.string.stat_vip_try_succ, "server");
                    AppUtils.logEventWithVpnStateParams(context, uiBEnabled ? statBuy + "_b" : statBuy, params);
                } else if (PlanType.FREE == AppSession.trialTab) {
                    String statBuy = AppUtils.getFormattedString(context, R.string.stat_vip_try_succ, "free");
                    AppUtils.logEventWithVpnStateParams(context, uiBEnabled ? statBuy + "_b" : statBuy, params);
                }
            }
        }
    }
}
