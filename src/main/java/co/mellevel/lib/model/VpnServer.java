package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A VPN server from the server list with its ports. The country code is both the flag and the
 * source of the country name; appType holds the server load, lastPing the server MTU and failCount
 * the control-channel MTU from the list.
 */
public class VpnServer implements Serializable {
    public String host;
    public String country;
    public String flag;
    public String area = "";
    public int appType;
    public int lastPing = -1;
    public int failCount = -1;
    public boolean vip;
    public PlanType serverType = PlanType.FREE;
    public int ping = -1;
    private List<ServerPort> subServers = new ArrayList<>();

    public VpnServer(String countryCode) {
        flag = countryCode;
        country = new Locale("", countryCode).getDisplayCountry(Locale.US);
    }

    public List<ServerPort> getSubServers() {
        return subServers;
    }

    public void setSubServers(List<ServerPort> subServers) {
        this.subServers = subServers;
    }

    public void addSubServers(List<ServerPort> ports) {
        subServers.addAll(ports);
    }

    /** Drops the ports that gave no answer to the ping. */
    public void removeExpiredSubServers() {
        for (Iterator<ServerPort> it = subServers.iterator(); it.hasNext(); ) {
            if (it.next().delay < 0) {
                it.remove();
            }
        }
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    /** The same rule as VpnProfile.isSameServer: plan, country and area. */
    public boolean isSameServer(VpnServer server) {
        return server != null && server.vip == vip && server.serverType == serverType
                && server.flag.equals(flag) && server.area.equals(area);
    }
}
