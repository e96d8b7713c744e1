/*
 * ApiService variant that fetches the server list with one authenticated JSON POST instead of a
 * GET retry loop, and tolerates missing user fields. It inherits weighting, shuffling and connect
 * parameters from BaseServerHelper but overrides the endpoint paths and judges VIP expiry against
 * the device clock.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.utils.ActionNames;
import co.mellevel.lib.utils.ActivationTracker;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.FileIo;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class UserServerApi extends BaseServerHelper {

    @Override
    public ConnectionInfo parseUserInfo(JSONObject jsonObj) {
        ConnectionInfo userInfo = new ConnectionInfo();

        userInfo.token = jsonObj.optString("token");
        userInfo.activatedAt = jsonObj.optString("activated_at");
        userInfo.userId = jsonObj.optInt("user_id");

        return userInfo;
    }

    @Override
    public JSONObject requestServerList(Context context, String url, long startTime) {
        // With no current vpnConnection there is no user id to send, so nothing is requested.
        // Unlike the base class, this method makes one attempt and never switches URLs.
        if (SdkState.vpnConnection == null) return null;
        try {
            String nonce = String.valueOf(new Random().nextInt(10000000));
            String countryIso2 = VpnUtils.getNetworkCountryIso(context);
            if (countryIso2 == null || countryIso2.length() != 2) {
                countryIso2 = "default";
            }
            JSONObject payload = new JSONObject();
            // The payload repeats the base GET parameters as a JSON body and adds app_type and
            // user_id. The nonce is also fed to buildAuthToken, so both must match.
            payload.put("app_type", AppTypeDetector.getAppType().getCode());
            payload.put("user_id", SdkState.vpnConnection == null ? "null" : SdkState.vpnConnection.userId);
            payload.put("country", countryIso2);
            payload.put("app_package_name", context.getPackageName());
            payload.put("app_ver_code", String.valueOf(VpnUtils.getAppVersionCode(context)));
            payload.put("app_ver_name", VpnUtils.getAppVersionName(context));
            payload.put("nonce", nonce);

            String authToken = VpnUtils.buildAuthToken(context, nonce);
            if ("-".equals(authToken)) {
                return null;
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", authToken);
            headers.put("Accept-Encoding", "gzip");

            // When the client reports an error code, a broadcast with step 130 goes out on the
            // library's broadcast action so listeners can react.
            ApiHttpClient.ErrorCodeListener errorCodeListener = new ApiHttpClient.ErrorCodeListener() {
                @Override
                public void onErrorCode(String errorMsg) {
                    Intent intent = new Intent(ActionNames.getBroadcastAction());
                    intent.putExtra("step", 130);
                    context.sendBroadcast(intent);
                }
            };

            String response = ApiHttpClient.getInstance().setErrorListener(errorCodeListener).post(url, headers, payload);
            if (TextUtils.isEmpty(response.trim())) return null;

            JSONObject jsonObject = new JSONObject(response);

            // On success the list is cached to the same file name and the app version code is
            // stored, as in the base class.
            String filePath = VpnUtils.getFilePath(context, "server_list_opt.json");
            FileIo.writeText(filePath, jsonObject.toString(), "UTF-8");
            PreferenceStore.getInstance().setCacheServerVersionCode(VpnUtils.getAppVersionCode(context));
            return jsonObject;
        } catch (AuthException e) {
            ActivationTracker.logStepSince(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
            VpnUtils.saveValidServers(context, new ArrayList<>());
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", VpnUtils.getCountryCode(context));
            params.put("url", ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.SERVERS_LIST_OPT));
            StatsTracker.logEventWithMap(context, "vpn_x_server_api_exception", params);
            return null;
        }
    }

    @Override
    public boolean isVipValid(Membership vip) {
        return vip.getExpireTime() > System.currentTimeMillis();
    }

    @Override
    public boolean isVipActive(Membership vip) {
        return vip.getExpireTime() > System.currentTimeMillis();
    }

    @Override
    public String getServersListPath() {
        return "/v1/servers/list/";
    }

    @Override
    public String getPingPath() {
        return "/v1/ping/";
    }

    @Override
    public String getActivatePath() {
        return "/v2/activate/";
    }

    @Override
    public String getRemainsPath() {
        return "/v3/user/status/";
    }

    @Override
    public String getConnRecordPath() {
        return "/v1/reports/conn/";
    }

}
