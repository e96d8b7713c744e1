/*
 * Reports one VPN connection attempt to the API: when run, it builds the connect parameters for a
 * server and port index, adds the connection time and, if given, the MTU, and posts them through
 * the shared ApiHttpClient. The constructors compute the time and can leave the task without a
 * server, in which case run sends nothing.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.json.DebugLog;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnRecordTask implements Runnable {

    private Context context;
    private VpnServer server;
    private long connectTimeMs;
    private int portIndex;
    /**
     * -1 means no MTU was supplied, and buildRecord then omits the mtu key.
     */
    private int mtu = -1;

    /**
     * For a successful connection the time is the elapsed milliseconds, so a start 2500 ms ago
     * gives 2500; for a failed one it is startMillis minus now, so the same start gives -2500.
     */
    public ConnRecordTask(Context context, long startMillis,
            VpnServer server, int portIndex, int mtu, boolean connected) {
        this.context = context;
        if (connected) {
            connectTimeMs = System.currentTimeMillis() - startMillis;
            // an out-of-range duration leaves the task without a server, so nothing is sent
            if (connectTimeMs < 0 || connectTimeMs > 60000) {
                return;
            }
        } else {
            connectTimeMs = startMillis - System.currentTimeMillis();
        }

        this.server = server;
        this.portIndex = portIndex;
        this.mtu = mtu;
    }

    public ConnRecordTask(Context context, long startMillis,
            VpnServer server, int portIndex, boolean connected) {
        this.context = context;
        if (connected) {
            connectTimeMs = System.currentTimeMillis() - startMillis;
            // an out-of-range duration leaves the task without a server, so nothing is sent
            if (connectTimeMs < 0 || connectTimeMs > 60000) {
                return;
            }
        } else {
            connectTimeMs = startMillis - System.currentTimeMillis();
        }

        this.server = server;
        this.portIndex = portIndex;
    }

    @Override
    public void run() {
        recordConnection();
    }

    /**
     * Sends only when a current connection exists, the task has a server and portIndex names one
     * of its sub-servers; the post runs on the calling thread, and any failure is logged and gives
     * false.
     */
    private boolean recordConnection() {
        if (SdkState.vpnConnection == null) {
            return false;
        }
        if (server == null) {
            return false;
        }

        if (portIndex < 0 || portIndex >= server.getSubServers().size()) {
            return false;
        }

        // send the connection record to the server
        try {
            String url = ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.CONN_RECORD);
            JSONObject params = buildRecord(SdkState.vpnConnection, portIndex);
            ApiHttpClient.getInstance().post(url, params);
            return true;
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return false;
    }

    /**
     * A null from buildConnectParams is returned as is and posted as {}; if the app type is
     * missing or a put fails, an empty object is returned, dropping any fields already built.
     */
    private JSONObject buildRecord(ConnectionInfo conn, int portIndex) {
        JSONObject obj;
        try {
            obj = AppTypeHelper.getApiService().buildConnectParams(context, conn, server, portIndex);
            if (obj != null) {
                if (mtu != -1) {
                    obj.put("mtu", mtu);
                }
                obj.put("conn_time", connectTimeMs);
            }
            return obj;
        } catch (AppTypeNotFoundException e) {
            DebugLog.logException(e);
        } catch (JSONException e) {
            DebugLog.logException(e);
        }

        return new JSONObject();
    }
}
