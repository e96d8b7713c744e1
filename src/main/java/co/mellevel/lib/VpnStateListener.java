/*
 * Callbacks for VPN connection progress, server and port switches, traffic counts and errors;
 * onSwitchServer and onSwitchPort also hand a boolean answer back to the caller.
 */
package co.mellevel.lib;

import android.content.Intent;

public interface VpnStateListener {
    void onPrepared();

    void onRequestPermission(Intent intent);

    void onConnecting(VpnProfile profile);

    void onConnected(VpnProfile profile);

    void onDisconnected(VpnProfile profile);

    boolean onSwitchServer(VpnProfile profile);

    void onTraffic(long down, long up);

    boolean onSwitchPort(int port, String protocol);

    void onError(int what, String error);
}
