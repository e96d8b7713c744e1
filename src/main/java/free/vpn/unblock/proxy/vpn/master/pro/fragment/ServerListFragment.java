/*
 * Lists VPN server profiles of one plan type in a pull-to-refresh RecyclerView and returns the
 * chosen profile to the hosting activity as its result. The plan type and the adapter variant come
 * from the arguments set by newInstance. The adapter is built once over the servers list, and
 * buildServerList refills that list in place, so the adapter always reads the current entries.
 * Refreshes go through requestRefresh, which may first ask to disconnect a running VPN and then
 * starts a forced ServerListThread. refreshServers and setRefreshing let other code update the
 * list and the spinner, and a try-free button is overlaid at the bottom when a trial is allowed.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpn.master.pro.adapter.ClickableAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.adapter.ServerListAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.adapter.ServerSpeedAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.helper.VipTrialConfig;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.ToastHelper;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerListFragment extends BaseDialogFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout emptyView;

    private ClickableAdapter adapter;
    /**
     * FREE is the default when no arguments are supplied.
     */
    private PlanType serverType = PlanType.FREE;
    /**
     * This list is shared by reference with the adapter, and it is only ever cleared and refilled,
     * never reassigned.
     */
    private List<VpnProfile> servers = new ArrayList<>();
    private boolean uiBEnabled;

    public static ServerListFragment newInstance(PlanType planType, boolean uiBEnabled) {
        Bundle args = new Bundle();
        args.putSerializable("server_type", planType);
        // The flag is stored as a serializable Boolean, and onCreate reads it back with
        // getBoolean, which accepts the boxed value.
        args.putSerializable("enable_ui_b", uiBEnabled);
        ServerListFragment fragment = new ServerListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            serverType = (PlanType) getArguments().getSerializable("server_type");
            uiBEnabled = getArguments().getBoolean("enable_ui_b");
        }

        // The adapter is built once per instance, using the context captured in onAttach, which
        // runs before onCreate.
        if (adapter == null) {
            if (uiBEnabled) {
                adapter = new ServerSpeedAdapter(context, servers);
            } else {
                adapter = new ServerListAdapter(context, servers);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        servers.clear();
        // The list is rebuilt on every view creation so that a recreated view shows the current
        // profiles.
        servers.addAll(buildServerList());

        recyclerView = view.findViewById(R.id.rv_server);
        swipeRefresh = view.findViewById(R.id.layout_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this::onPullRefresh);
        // The spinner starts if a server list download is already in progress when the view
        // appears.
        if (ServerListThread.isRunning()) {
            swipeRefresh.setRefreshing(true);
        }
        emptyView = view.findViewById(R.id.layout_server_empty);
        // With no servers, the empty view is shown and made clickable, and a click on it triggers
        // a refresh through onClick.
        if (servers.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(this);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        adapter.setListener(this::onServerSelected);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        addTryFreeButton();
    }

    private void onPullRefresh() {
        requestRefresh("pull_down");
    }

    private void onServerSelected(VpnProfile server) {
        if (server == null) return;

        // VIP and EXT selections log a click event, with a _b suffix when the alternative UI is
        // enabled, while FREE selections log nothing. The VIP event carries is_stream=true when
        // the lowercased area name matches one of five fixed names. The profile is then returned
        // under select_node with RESULT_OK, and the activity is closed through onBackPressed.
        if (serverType == PlanType.VIP) {
            String eventKey = AppUtils.getFormattedString(context, R.string.stat_vip_click, "server");
            String serverName = server.getArea();
            List<String> serverNameList = Arrays.asList("bbc", "tf1", "sky go", "abs", "netflix");
            Map<String, String> map = new HashMap<>(2, 1);
            if (serverNameList.contains(serverName.toLowerCase(Locale.US))) {
                map.put("is_stream", "true");
            } else {
                map.put("is_stream", "false");
            }
            AppUtils.logEventWithVpnStateParams(context, uiBEnabled ? eventKey + "_b" : eventKey, map);
        } else if (serverType == PlanType.EXT) {
            String eventKey = AppUtils.getFormattedString(context, R.string.stat_vip_click, "server_festival");
            AppUtils.logEventWithVpnState(context, uiBEnabled ? eventKey + "_b" : eventKey);
        }

        Intent intent = new Intent();
        intent.putExtra("select_node", server);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.onBackPressed();
    }

    private void addTryFreeButton() {
        // No button is added when the VPN is connected, a trial is not allowed, or no servers are
        // available.
        if (SdkState.isConnected() || !VipTrialConfig.isTrialAllowed(context) || SdkState.availableServers.size() == 0)
            return;

        // The button is inflated against contentView only to get layout parameters. It is attached
        // further down with FrameLayout parameters anchored to the bottom.
        View tryFreeBtn = LayoutInflater.from(context).inflate(R.layout.layout_try_free, (ViewGroup) contentView, false);
        if (serverType == PlanType.FREE) {
            TextView tryFreeTxt = (TextView) tryFreeBtn;
            // The inflated root is itself the TextView, and free lists use the second entry of the
            // string array as its label.
            tryFreeTxt.setText(getResources().getStringArray(R.array.txt_connected_vip_entrance)[1]);
        }
        tryFreeBtn.setOnClickListener(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = AppUtils.dpToPx(context, 32f);
        lp.leftMargin = lp.rightMargin = AppUtils.dpToPx(context, 16f);

        ((ViewGroup) contentView).addView(tryFreeBtn, lp);
    }

    private List<VpnProfile> buildServerList() {
        List<VpnProfile> callbackList = new ArrayList<>();
        if (serverType == PlanType.FREE) {
            callbackList.addAll(VpnConnectManager.getExistingInstance().getFreeProfiles(true));
        } else {
            List<VpnProfile> profiles = new ArrayList<>();
            if (this.serverType == PlanType.EXT) {
                profiles.addAll(VpnConnectManager.getExistingInstance().getExtProfiles(true));
            } else if (this.serverType == PlanType.VIP) {
                profiles.addAll(VpnConnectManager.getExistingInstance().getVipProfiles(true));
            }
            // Servers matched by the AppUtils check in this loop are moved to the front, keeping
            // their relative order. For example, [A, N1, B, N2] becomes [N1, N2, A, B], and FREE
            // lists skip this reordering.
            List<VpnProfile> netflixServers = new ArrayList<>();
            for (VpnProfile callback : profiles) {
                if (AppUtils.isNetflixServer(callback)) {
                    netflixServers.add(callback);
                }
            }
            profiles.removeAll(netflixServers);
            profiles.addAll(0, netflixServers);
            callbackList.addAll(profiles);
        }

        // An empty result is returned unchanged, so no extra entry is added and the empty view
        // appears.
        if (callbackList.isEmpty()) return callbackList;

        // A synthetic profile with fixed signal, score and server type values is inserted at index
        // 0 and marked VIP for every non-free plan. For example, [N1, A] becomes [node, N1, A].
        VpnProfile node = new VpnProfile();
        node.setSignalLevel(4);
        node.setScore(3001);
        node.setServerType(2);

        boolean isExt = serverType != PlanType.FREE;
        node.setVip(isExt);
        node.setPlanType(serverType);
        callbackList.add(0, node);

        return callbackList;
    }

    @Override
    public void onClick(View view) {
        // The try-free button starts a subscription purchase and logs a plan-specific event, and
        // for VIP and FREE only it records the plan in AppSession.trialTab. The empty view
        // requests a refresh instead.
        if (view.getId() == R.id.server_try_free_tv) {
            BillingAgent.getInstance(activity).startPurchase("vpn_sub_1month_trial", "subs");
            String eventKey;
            if (serverType == PlanType.VIP) {
                eventKey = AppUtils.getFormattedString(context, R.string.stat_vip_click, "server_try");
                AppUtils.logEventWithVpnState(context, uiBEnabled ? eventKey + "_b" : eventKey);
                AppSession.trialTab = PlanType.VIP;
            } else if (serverType == PlanType.EXT) {
                eventKey = AppUtils.getFormattedString(context, R.string.stat_vip_click, "server_festival_try");
                AppUtils.logEventWithVpnState(context, uiBEnabled ? eventKey + "_b" : eventKey);
            } else if (serverType == PlanType.FREE) {
                eventKey = AppUtils.getFormattedString(context, R.string.stat_vip_click, "free_try");
                AppUtils.logEventWithVpnState(context, uiBEnabled ? eventKey + "_b" : eventKey);
                AppSession.trialTab = PlanType.FREE;
            }
        } else if (view.getId() == R.id.layout_server_empty) {
            requestRefresh("refresh_btn");
        }
    }

    /**
     * The views switch to the list only when the new list is non-empty and the views exist, and an
     * empty result leaves the visibility as it was. The try-free button is added only if no view
     * with its id is present yet, which avoids adding a second copy.
     */
    public void refreshServers() {
        servers.clear();
        servers.addAll(buildServerList());
        if (servers.size() != 0 && recyclerView != null && emptyView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            View tryFreeBtn = contentView.findViewById(R.id.server_try_free_tv);
            if (tryFreeBtn == null) {
                addTryFreeButton();
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void requestRefresh(String from) {
        // When AppUtils.isServerInvalid reports true, the refresh is rejected with a toast. When
        // the VPN is running, a confirmation to disconnect is shown. Otherwise a forced download
        // starts, unless one is already running, in which case nothing happens and the spinner
        // keeps its state.
        if (AppUtils.isServerInvalid(context)) {
            swipeRefresh.setRefreshing(false);
            ToastHelper.getInstance().show(context, R.string.error_tips_server_invalid);
            return;
        }
        if (VpnConnectManager.getExistingInstance().isVpnRunning()) {
            showRefreshConfirm(from);
        } else if (!ServerListThread.isRunning()) {
            swipeRefresh.setRefreshing(true);
            StatsTracker.logEventWithKeyValue(context, "stat_3_4_3_server_refresh", "action", from);
            VpnConnectManager.getExistingInstance().checkServerConfig();
            new ServerListThread(context).setForceRefresh(true).start();
        }
    }

    private void showRefreshConfirm(String from) {
        DialogInterface.OnClickListener clickListener = (di, which) -> onRefreshConfirmed(from, di, which);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.network_disconnect_to_refresh);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.show();
        // The spinner is stopped here even though a refresh may still follow if the user confirms.
        swipeRefresh.setRefreshing(false);
    }

    private void onRefreshConfirmed(String from, DialogInterface di, int which) {
        VpnConnectManager.getExistingInstance().disconnect();
        // After disconnecting, the refresh is retried one second later on this thread's Handler.
        // requestRefresh checks isVpnRunning again, so a VPN that is still running by then brings
        // the confirmation back.
        new Handler().postDelayed(() -> refreshDelayed(from), 1000);
    }

    private void refreshDelayed(String from) {
        requestRefresh(from);
    }

    public void setRefreshing(boolean refreshing) {
        // The null check lets this be called before the view has been created.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(refreshing);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_server;
    }
}
