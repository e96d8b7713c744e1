/*
 * Binds VpnProfile entries to server rows that show a flag, a country, an optional area and either
 * a full-signal icon or a speed text label, and turns row taps into a server choice. Binding reads
 * AppSession.isVip, AppSession.optimalPlan and the profile that was current at construction to
 * pick the label and the highlighted row. A tap by a non-VIP user on a VIP server opens the
 * subscription screen. Any other tap checks signal, records the choice in AppSession and the
 * connect manager, and passes the resolved profile to the listener.
 */
package free.vpn.unblock.proxy.vpn.master.pro.adapter;

import android.content.Context;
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

public class ServerSpeedAdapter extends ClickableAdapter {
    private Context context;
    /**
     * Held by reference. Adapter positions index it directly, and the auto-entry click check
     * treats element 0 as that entry.
     */
    private List<VpnProfile> servers;
    /**
     * Set only by initCurrentServer from the constructor, so it is a snapshot that later
     * connection changes do not update.
     */
    private VpnProfile currentServer;

    public ServerSpeedAdapter(Context context, List<VpnProfile> servers) {
        this.context = context;
        this.servers = servers;
        initCurrentServer();
    }

    private void initCurrentServer() {
        currentServer = VpnConnectManager.getExistingInstance().getCurrentProfile();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new SpeedViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_servers, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        SpeedViewHolder speedViewHolder = (SpeedViewHolder) viewHolder;
        VpnProfile agent = servers.get(position);

        // Both branches set visibility because holders are recycled; an empty or null area hides
        // the area label.
        if (TextUtils.isEmpty(agent.getArea())) {
            speedViewHolder.areaView.setVisibility(View.GONE);
        } else {
            speedViewHolder.areaView.setVisibility(View.VISIBLE);
            speedViewHolder.areaView.setText(agent.getArea());
        }

        // A level of 0 or less shows the full icon with empty text, unless a non-VIP user views a
        // VIP server. For example, a non-VIP user on a VIP server at level 0 gets the gold VIP
        // speed label instead.
        if (agent.getSignalLevel() <= 0 && (AppSession.isVip || (!AppSession.isVip && !agent.isVip()))) {
            speedViewHolder.signalView.setText("");
            speedViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_server_signal_full, 0, 0, 0);
        } else {
            // Every other case shows text with the icon cleared: gold VIP speed text for VIP
            // servers, accent-coloured free speed text otherwise. Each branch resets both text and
            // icon, so a recycled row keeps nothing stale.
            if (agent.isVip()) {
                speedViewHolder.signalView.setText(context.getString(R.string.txt_vip_server_speed));
                speedViewHolder.signalView.setTextColor(ContextCompat.getColor(context, R.color.color999Gold));
                speedViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            } else {
                speedViewHolder.signalView.setText(context.getString(R.string.txt_free_server_speed));
                speedViewHolder.signalView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                speedViewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
        }

        // Server type 2 is the automatic "optimal location" entry
        if (agent.getServerType() == 2) {
            speedViewHolder.flagView.setImageResource(R.drawable.flag_default);
            speedViewHolder.countryView.setText(context.getString(R.string.optimal_location));
            // The auto row is highlighted only when its plan label equals the plan stored by an
            // earlier auto-entry tap.
            if (TextUtils.equals(agent.getPlanType().label, AppSession.optimalPlan)) {
                speedViewHolder.itemView.setBackgroundResource(R.color.color_gray_light);
            } else {
                speedViewHolder.itemView.setBackgroundResource(R.drawable.seletor_server);
            }
        } else {
            speedViewHolder.flagView.setImageDrawable(AppUtils.getFlagDrawable(context, agent.getFlag()));
            speedViewHolder.countryView.setText(agent.getCountry());
            // A country row is highlighted only when no auto plan is stored, a current profile
            // exists, and that profile is the same server.
            if (!TextUtils.isEmpty(AppSession.optimalPlan) || currentServer == null || !currentServer.isSameServer(agent)) {
                speedViewHolder.itemView.setBackgroundResource(R.drawable.seletor_server);
            } else {
                speedViewHolder.itemView.setBackgroundResource(R.color.color_gray_light);
            }
        }
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    class SpeedViewHolder extends RecyclerView.ViewHolder {
        private ImageView flagView;
        private TextView countryView;
        private TextView areaView;
        private TextView signalView;

        SpeedViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.flag_iv);
            countryView = itemView.findViewById(R.id.country_tv);
            areaView = itemView.findViewById(R.id.area_tv);
            signalView = itemView.findViewById(R.id.signal_iv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative position means the holder is no longer bound to an item, so the
                    // tap is dropped.
                    if (getAdapterPosition() < 0) return;
                    VpnProfile agent = servers.get(getAdapterPosition());
                    // A locked server for this user never reaches the listener; the subscription
                    // screen opens and a click event is logged instead.
                    if (agent.isVip() && !AppSession.isVip) {
                        String type;
                        // EXT plans report as server_festival and all others as server; the value
                        // is both the subscription source and part of the logged text.
                        if (agent.getPlanType() == PlanType.EXT) {
                            type = "server_festival";
                        } else {
                            type = "server";
                        }
                        String location = agent.getArea();
                        List<String> hitLocations = Arrays.asList("bbc", "tf1", "sky go", "abs", "netflix");
                        // An area matching one of five fixed names, compared in lowercase under
                        // Locale.US, passes true. Any other area uses the four-argument form with
                        // false and 1.
                        if (hitLocations.contains(location.toLowerCase(Locale.US))) {
                            SubscriptionActivity.startWithOptions(context, type, true);
                        } else {
                            SubscriptionActivity.startWithOptions(context, type, false, 1);
                        }
                        String extra = AppUtils.getFormattedString(context, R.string.stat_vip_click, type);
                        // The formatted event text gets a _b suffix before it is logged through
                        // logEventWithVpnState.
                        extra = extra + "_b";
                        AppUtils.logEventWithVpnState(context, extra);
                    } else if (listener != null) {
                        boolean allHasNoSignals = false;
                        // The auto entry is blocked only if every other server has level 0 or
                        // less. For example, [auto, A at 0, B at 2] passes because B is above 0.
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

                        // A blocked tap shows a refresh toast and returns before anything is
                        // written to AppSession.
                        if (allHasNoSignals || agent.getSignalLevel() <= 0) {
                            ToastHelper.getInstance().show(context, context.getString(R.string.network_notify_refresh));
                            return;
                        }

                        if (!TextUtils.isEmpty(agent.getFlag())) {
                            StatsTracker.logEventWithParam(context, "stat_3_4_0_click_server", agent.getFlag());
                        }

                        // For the auto entry, these values come from the auto profile itself, not
                        // from the server it resolves to below.
                        AppSession.serverFlag = agent.getFlag();
                        AppSession.serverCountry = agent.getCountry();
                        AppSession.serverArea = agent.getArea();
                        // The stored plan label drives auto-row highlighting in binding, and
                        // clearing it to empty turns country-row highlighting back on. The auto
                        // entry also enables sequential switching and is replaced by the server
                        // AppUtils.getServerByType returns for its plan.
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
            });
        }
    }
}
