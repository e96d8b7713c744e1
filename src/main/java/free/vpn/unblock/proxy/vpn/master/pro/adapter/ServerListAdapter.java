/*
 * Binds VpnProfile entries to server rows that show a flag, a country, an optional area and a
 * signal icon, and turns row taps into a server choice. Binding reads AppSession.isVip,
 * AppSession.optimalPlan and the profile that was current at construction to pick the icons and
 * the highlighted row. A tap by a non-VIP user on a VIP server opens the subscription screen. Any
 * other tap checks signal, records the choice in AppSession and the connect manager, and passes
 * the resolved profile to the listener.
 */
package free.vpn.unblock.proxy.vpn.master.pro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.stats.StatsTracker;

import free.vpn.unblock.proxy.vpn.master.pro.activity.SubscriptionActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.ToastHelper;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ServerListAdapter extends ClickableAdapter {
    private Context context;
    /**
     * Held by reference. Adapter positions index it directly, and the auto-entry check in
     * handleClick treats element 0 as that entry.
     */
    private List<VpnProfile> servers;
    private List<Drawable> signalIcons;
    /**
     * Snapshot taken once in the constructor; later connection changes are not reflected by this
     * adapter.
     */
    private VpnProfile currentServer;

    public ServerListAdapter(Context context, List<VpnProfile> servers) {
        this.context = context;
        this.servers = servers;
        initIcons();
    }

    private void initIcons() {
        signalIcons = new ArrayList<>();
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_full));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_bad));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_normal));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_good));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_best));
        currentServer = VpnConnectManager.getExistingInstance().getCurrentProfile();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ServerViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_servers, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ServerViewHolder serverViewHolder = (ServerViewHolder) viewHolder;
        VpnProfile agent = servers.get(position);
        // Both branches set visibility because holders are recycled; an empty or null area hides
        // the area label.
        if (TextUtils.isEmpty(agent.getArea())) {
            serverViewHolder.areaView.setVisibility(View.GONE);
        } else {
            serverViewHolder.areaView.setVisibility(View.VISIBLE);
            serverViewHolder.areaView.setText(agent.getArea());
        }

        // Server type 2 is the automatic "optimal location" entry
        if (agent.getServerType() == 2) {
            serverViewHolder.flagView.setImageResource(R.drawable.flag_default);
            serverViewHolder.countryView.setText(context.getString(R.string.optimal_location));
            // The auto entry's icon depends only on its VIP flag: turbo for VIP plans, best
            // otherwise, whatever its signal level.
            if (agent.isVip()) {
                serverViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_server_signal_turbo, 0, 0, 0);
            } else {
                serverViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_server_signal_best, 0, 0, 0);
            }
            // Highlighted only when its plan label equals the plan stored by an earlier auto-entry
            // tap.
            if (TextUtils.equals(agent.getPlanType().label, AppSession.optimalPlan)) {
                serverViewHolder.itemView.setBackgroundResource(R.color.color_gray_light);
            } else {
                serverViewHolder.itemView.setBackgroundResource(R.drawable.seletor_server);
            }
        } else {
            serverViewHolder.flagView.setImageDrawable(AppUtils.getFlagDrawable(context, agent.getFlag()));
            serverViewHolder.countryView.setText(agent.getCountry());
            if (agent.isVip()) {
                // On a VIP server, a VIP user sees the full icon when the level is 0 or less and
                // turbo otherwise; a non-VIP user always sees turbo.
                if (agent.getSignalLevel() <= 0 && AppSession.isVip) {
                    serverViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_server_signal_full, 0, 0, 0);
                } else {
                    serverViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_server_signal_turbo, 0, 0, 0);
                }
            } else {
                // The signal level is the list index: 0 full, 1 bad, 2 normal, 3 good, 4 best. A
                // level outside 0 to 4 throws IndexOutOfBoundsException.
                serverViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(signalIcons.get(agent.getSignalLevel()), null, null, null);
            }
            // A country row is highlighted only when no auto plan is stored, a current profile
            // exists, and that profile is the same server. After an auto-entry tap, optimalPlan is
            // non-empty, so no country row is highlighted.
            if (!TextUtils.isEmpty(AppSession.optimalPlan) || currentServer == null || !currentServer.isSameServer(agent)) {
                serverViewHolder.itemView.setBackgroundResource(R.drawable.seletor_server);
            } else {
                serverViewHolder.itemView.setBackgroundResource(R.color.color_gray_light);
            }
        }
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        private ImageView flagView;
        private TextView countryView;
        private TextView areaView;
        private TextView signalView;

        ServerViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.flag_iv);
            countryView = itemView.findViewById(R.id.country_tv);
            areaView = itemView.findViewById(R.id.area_tv);
            signalView = itemView.findViewById(R.id.signal_iv);
            itemView.setOnClickListener(this::handleClick);
        }

        private void handleClick(View v) {
            // A negative position means the holder is no longer bound to an item, so the tap is
            // dropped.
            if (getAdapterPosition() < 0) return;
            VpnProfile agent = servers.get(getAdapterPosition());
            // A locked server for this user never reaches the listener; the subscription screen
            // opens and a click event is logged instead.
            if (agent.isVip() && !AppSession.isVip) {
                String type;
                // EXT plans report as server_festival and all others as server; the value is both
                // the subscription source and part of the logged text.
                if (agent.getPlanType() == PlanType.EXT) {
                    type = "server_festival";
                } else {
                    type = "server";
                }

                String location = agent.getArea();
                List<String> hitLocations = Arrays.asList("bbc", "tf1", "sky go", "abs", "netflix");
                // An area matching one of five fixed names, compared in lowercase under Locale.US,
                // opens the subscription screen with the extra flag set.
                if (hitLocations.contains(location.toLowerCase(Locale.US))) {
                    SubscriptionActivity.startWithOptions(context, type, true);
                } else {
                    SubscriptionActivity.start(context, type);
                }

                String extra = AppUtils.getFormattedString(context, R.string.stat_vip_click, type);
                AppUtils.logEvent(context, extra);
            } else if (listener != null) {
                boolean allHasNoSignals = false;
                // The auto entry is blocked only if every other server has level 0 or less. For
                // example, [auto, A at 0, B at 2] passes because B is above 0.
                if (agent.getServerType() == 2) {
                    allHasNoSignals = true;
                    List<VpnProfile> exceptFastest = new ArrayList<>(servers);
                    exceptFastest.remove(0);
                    for (VpnProfile anAgent : exceptFastest) {
                        if (anAgent.getSignalLevel() > 0) {
                            allHasNoSignals = false;
                            break;
                        }
                    }
                }

                // A blocked tap shows a refresh toast and returns before anything is written to
                // AppSession.
                if (allHasNoSignals || agent.getSignalLevel() <= 0) {
                    ToastHelper.getInstance().show(context, context.getString(R.string.network_notify_refresh));
                    return;
                }

                if (!TextUtils.isEmpty(agent.getFlag())) {
                    StatsTracker.logEventWithParam(context, "stat_3_4_0_click_server", agent.getFlag());
                }

                // For the auto entry, these values come from the auto profile itself, not from the
                // server it resolves to below.
                AppSession.serverFlag = agent.getFlag();
                AppSession.serverCountry = agent.getCountry();
                AppSession.serverArea = agent.getArea();
                // The stored plan label drives auto-row highlighting, and clearing it to empty
                // turns country-row highlighting back on. The auto entry also enables sequential
                // switching and is replaced by the server AppUtils.getServerByType returns for its
                // plan.
                if (agent.getServerType() == 2) {
                    AppSession.optimalPlan = agent.getPlanType().label;
                    StatsTracker.logEventWithParam(context, "stat_3_4_0_click_server", "auto");
                    VpnConnectManager.getExistingInstance().setSequentialSwitch(true);
                    agent = AppUtils.getServerByType(agent.getPlanType());
                } else {
                    AppSession.optimalPlan = "";
                    VpnConnectManager.getExistingInstance().setSequentialSwitch(false);
                }
                listener.onClick(agent);
            }

        }
    }
}
