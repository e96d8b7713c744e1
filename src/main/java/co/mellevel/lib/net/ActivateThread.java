/*
 * Runs SDK activation on a background thread and broadcasts step 101 before the work and 102 after
 * it. It activates with the server when needActivation reports no usable stored connection.
 * Otherwise, when the app's ApiService has fallback enabled, it requests the REMAIN endpoint for
 * the stored connection. A static flag shared by all instances makes start() ignore calls while
 * one run is in progress. Whether URLs come from the backup list or the server list is fixed at
 * construction.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.utils.ActionNames;
import co.mellevel.lib.utils.ActivationTracker;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

public class ActivateThread extends Thread {
    /**
     * Static and volatile so every instance sees it; set in start() before the thread launches and
     * cleared at the end of run().
     */
    private static volatile boolean activating;

    private Context appContext;
    private boolean useAltApi;

    public ActivateThread(Context context) {
        this.appContext = context;
        // Read once: when SdkState reports a connection, every request of this instance uses
        // backup URLs and rotates through backups instead of servers.
        useAltApi = SdkState.isConnected();
    }

    @Override
    public synchronized void start() {
        // The thread is left unstarted and the caller gets no signal that the call was ignored.
        if (activating) return;

        activating = true;
        super.start();
    }

    @Override
    public void run() {
        // Set again so a direct call to run() also holds the flag.
        activating = true;
        VpnUtils.loadBackupServers();

        sendStep(101);
        ActivationTracker.logStep(appContext, "vpn_1_active_start");
        if (needActivation(appContext)) {
            activateWithServer();
        } else {
            // Existing users skip activation; a failed ApiService lookup only prints the stack
            // trace and still logs the update and finish events.
            try {
                if (AppTypeHelper.getApiService().isFallbackEnabled()) {
                    checkRemain(SdkState.vpnConnection);
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
            ActivationTracker.logStep(appContext, "vpn_1_active_update");
            VpnConnectManager.getExistingInstance().logEvent("vpn_1_active_finish");
        }
        sendStep(102);
        activating = false;
    }

    private String buildUrl(ApiUrlManager.ApiEndpoint endpoint) {
        if (useAltApi) {
            return ApiUrlManager.getBackupUrl(endpoint);
        }
        return ApiUrlManager.getUrl(endpoint);
    }

    /**
     * Activation is needed when no connection is stored, when its userId is 0, or when the
     * preference store does not report activated.
     */
    public static boolean needActivation(Context context) {
        if (SdkState.vpnConnection == null || SdkState.vpnConnection.userId == 0) {
            return true;
        }
        return !PreferenceStore.getInstance().isActivated();
    }

    /**
     * Returns false only when the ApiService reports fallback disabled; a failed lookup falls
     * through to the time check. Example: last update three hours ago gives 10,800,000 ms, above
     * 7,200,000 (two hours), so true; a stored time of 0 is always expired.
     */
    public static boolean isActivationExpired() {
        try {
            if (!AppTypeHelper.getApiService().isFallbackEnabled()) return false;

        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        long lastTime = PreferenceStore.getInstance().getUpdateUserInfoTime();
        long currentTime = System.currentTimeMillis();
        return currentTime - lastTime > 7200000L;
    }

    /**
     * Each null result moves to the next server or backup until as many attempts as entries were
     * made. Example: with 3 servers, attempts 1 and 2 switch, and a null on attempt 3 fails since
     * 3 < 3 is false.
     */
    private boolean activateWithServer() {
        ActivationTracker.logStep(appContext, "vpn_1_active_with_server_start");
        int apiCount = 0;
        ConnectionInfo info;
        do {
            String activateUrl = buildUrl(ApiUrlManager.ApiEndpoint.ACTIVATE);
            info = VpnUtils.activate(appContext, activateUrl);
            apiCount++;
            if (info == null) {
                if (useAltApi) {
                    if (apiCount < ApiUrlManager.getBackupCount()) {
                        ApiUrlManager.switchToNextBackup();
                    } else {
                        VpnConnectManager.getExistingInstance().logEvent("vpn_1_active_fail");
                        return false;
                    }
                } else {
                    if (apiCount < ApiUrlManager.getServerCount()) {
                        ApiUrlManager.switchToNextServer();
                    } else {
                        VpnConnectManager.getExistingInstance().logEvent("vpn_1_active_fail");
                        return false;
                    }
                }

                // Checked only after a switch, so a set flag stops retrying even while more
                // entries remain.
                if (SdkState.apiIntercepted) {
                    VpnConnectManager.getExistingInstance().logEvent("vpn_1_active_fail");
                    return false;
                }
            }
        } while (info == null);

        // An unset uid is broadcast as an illegal user and returns false without the success
        // events.
        if (info.uid == ConnectionInfo.UNSET_ID) {
            Intent intent = new Intent(ActionNames.getBroadcastAction());
            intent.putExtra("illegal_user", true);
            appContext.sendBroadcast(intent);
            return false;
        }

        // "times" counts every attempt, including the successful one.
        VpnConnectManager.getExistingInstance().logEvent("vpn_1_active_succ", "times", String.valueOf(apiCount));
        VpnConnectManager.getExistingInstance().logEvent("vpn_1_active_finish");
        // Only logged; activation still continues as a success.
        if (info.uid == 0 && info.userId == 0) {
            VpnConnectManager.getExistingInstance().logEvent("vpn_1_active_invalid");
        }

        try {
            if (AppTypeHelper.getApiService().isFallbackEnabled()) {
                return checkRemain(info);
            }
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns true whether or not the request succeeded; the connection info is saved only on
     * success.
     */
    private boolean checkRemain(ConnectionInfo info) {
        String remainUrl = buildUrl(ApiUrlManager.ApiEndpoint.REMAIN);
        boolean remainOk = VpnUtils.requestRemain(appContext, info, remainUrl);
        if (remainOk) {
            VpnUtils.saveConnectionInfo(appContext, info);
        }
        return true;
    }

    private void sendStep(int step) {
        Intent intent = new Intent(ActionNames.getBroadcastAction());
        intent.putExtra("step", step);
        appContext.sendBroadcast(intent);
    }
}
