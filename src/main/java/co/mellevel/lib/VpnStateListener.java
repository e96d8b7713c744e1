/*
 * Callbacks for VPN connection progress, server changes and selection, traffic counts and errors;
 * isServerAllowed and onErrorHandled also hand a boolean answer back to the caller.
 */
package co.mellevel.lib;

import android.content.Intent;

public interface VpnStateListener {
    void onConnecting();

    void onPrepare(Intent intent);

    void onServerChanged(VpnCallback vpnCallback);

    void onServerConnected(VpnCallback vpnCallback);

    void onServerSelected(VpnCallback server);

    boolean isServerAllowed(VpnCallback callback);

    void onTraffic(long down, long up);

    boolean onErrorHandled(int what, String error);

    void onError(int what, String error);
}
