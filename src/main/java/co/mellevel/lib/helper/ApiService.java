package co.mellevel.lib.helper;

import android.content.Context;
import android.net.Uri;

import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.ApiUrlManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface ApiService {
    JSONObject requestServerList(Context context, String url, long startTime);

    ConnectionInfo parseUserInfo(JSONObject jsonObject) throws JSONException;

    int getServerWeight(int delay, int weight);

    JSONObject buildConnectParams(Context context, ConnectionInfo userInfo, VpnServer server, int portIndex);

    List<VpnServer> shuffleServers(List<VpnServer> servers);

    boolean isVipValid(Membership vip);

    String getServersListPath();

    String getPingPath();

    String getActivatePath();

    String getRemainsPath();

    String getConnRecordPath();

    boolean isMtuTestEnabled();

    boolean isFallbackEnabled();

    String getServerListFileName();

    /** Host of the API server URL; answers from it must be JSON. */
    default String getPrimaryHost() {
        return Uri.parse(ApiUrlManager.getServerUrl()).getHost();
    }

    /** Host of the backup API URL, or of the server URL when there is no backup. */
    default String getSecondaryHost() {
        return Uri.parse(ApiUrlManager.randomBackupUrl()).getHost();
    }
}
