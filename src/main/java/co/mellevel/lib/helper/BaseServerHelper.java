/*
 * Default ApiService that fetches the server list over GET, caches it to a JSON file, parses user
 * info and builds connect parameters. requestServerList drives fetchServerList and walks through
 * backup or primary API URLs held in ApiUrlManager until one answers. The weighting, VIP checks
 * and path getters are overridden by the subclasses, so changes here reach every app type that
 * inherits them.
 */
package co.mellevel.lib.helper;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.ActivationTracker;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.FileIo;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseServerHelper implements ApiService {

    /**
     * Delay cap in milliseconds for getServerWeight. It is a public static field, so a change from
     * anywhere affects every later weight.
     */
    public static int maxDelay = 500;

    @Override
    public JSONObject requestServerList(Context context, String url, long startTime) {
        JSONObject result;
        // Each failure moves to the next URL, so the count of attempts equals the count of URLs in
        // the chosen list. With 3 backups: fail 1 switches, fail 2 switches, fail 3 returns null,
        // so three requests are made in all.
        int failureCount = 0;
        String path = url;

        // Retry against the next backup or server URL until a response arrives or all are used up.
        do {
            result = fetchServerList(context, path, startTime);
            if (result == null) {
                failureCount++;
                // When SdkState reports a connection, the backup URLs are cycled. Otherwise the
                // server URLs are cycled, and the retry path is rebuilt from the SERVERS_LIST_OPT
                // endpoint.
                if (SdkState.isConnected()) {
                    if (failureCount >= ApiUrlManager.getBackupCount()) return null;
                    ApiUrlManager.switchToNextBackup();
                    path = ApiUrlManager.getBackupUrl(ApiUrlManager.ApiEndpoint.SERVERS_LIST_OPT);
                } else {
                    if (failureCount >= ApiUrlManager.getServerCount()) return null;
                    ApiUrlManager.switchToNextServer();
                    path = ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.SERVERS_LIST_OPT);
                }
            }
        } while (result == null);

        return result;
    }

    public JSONObject fetchServerList(Context context, String baseUrl, long startTime) {
        try {
            // The nonce lies between 0 and 9,999,999. It is sent as a query parameter and is also
            // fed to buildAuthToken, so both must use the same value.
            String nonce = String.valueOf(new Random().nextInt(10000000));
            String countryIso2 = VpnUtils.getNetworkCountryIso(context);

            Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
            uriBuilder.appendQueryParameter("app_package_name", context.getPackageName());
            uriBuilder.appendQueryParameter("app_ver_code", String.valueOf(VpnUtils.getAppVersionCode(context)));
            uriBuilder.appendQueryParameter("app_ver_name", VpnUtils.getAppVersionName(context));
            uriBuilder.appendQueryParameter("nonce", nonce);

            if (isMtuTestEnabled()) {
                uriBuilder.appendQueryParameter("is_mtu_test", "true");
                uriBuilder.appendQueryParameter("is_mtu_all", "true");
            }
            // Anything other than a two-letter ISO code, including null, is sent as "default".
            if (countryIso2 == null || countryIso2.length() != 2) {
                uriBuilder.appendQueryParameter("country", "default");
            } else {
                uriBuilder.appendQueryParameter("country", countryIso2);
            }

            String url = uriBuilder.build().toString();
            String authToken = VpnUtils.buildAuthToken(context, nonce);
            // A "-" token means no usable token could be built, so no request is sent and the
            // caller retries with the next URL.
            if ("-".equals(authToken)) {
                return null;
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", authToken);
            headers.put("Accept-Encoding", "gzip");

            String response = ApiHttpClient.getInstance().get(url, headers);
            if (TextUtils.isEmpty(response)) return null;

            JSONObject jsonObject = new JSONObject(response);

            // A good response overwrites the cached list file, the same name getServerListFileName
            // returns. The app version code is stored with it so the cache can be matched to the
            // build that wrote it.
            String filePath = VpnUtils.getFilePath(context, "server_list_opt.json");
            FileIo.writeText(filePath, jsonObject.toString(), "UTF-8");
            PreferenceStore.getInstance().setCacheServerVersionCode(VpnUtils.getAppVersionCode(context));

            return jsonObject;
        } catch (AuthException e) {
            ActivationTracker.logStepSince(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
            VpnUtils.saveValidServers(context, new ArrayList<>());
            return new JSONObject();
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
    public ConnectionInfo parseUserInfo(JSONObject jsonObject) throws JSONException {
        ConnectionInfo userInfo = new ConnectionInfo();

        userInfo.uid = jsonObject.getInt("uid");
        userInfo.token = jsonObject.getString("token");
        userInfo.activatedAt = jsonObject.getString("activated_at");
        userInfo.userId = jsonObject.getInt("user_id");

        return userInfo;
    }

    @Override
    public int getServerWeight(int delay, int config) {
        if (config <= 0) return 0;

        // Lower delay gives a larger score, which maps to a smaller weight value.
        int min = Math.min(maxDelay, delay);
        float ratio = (float) (maxDelay - min) / maxDelay;
        int score = (int) (config * (1 + 2 * ratio * ratio));
        return score < 3000 ? 3000 - score : 1;
    }

    @Override
    public JSONObject buildConnectParams(Context context, ConnectionInfo user, VpnServer server, int position) {
        JSONObject jsonObject = new JSONObject();

        try {
            // The port is read first, so an out-of-range position throws before anything is put.
            // The catch then returns an empty object; later failures return the keys added so far.
            ServerPort port = server.getSubServers().get(position);
            jsonObject.put("uid", user.uid);
            jsonObject.put("token", user.token);
            jsonObject.put("user_id", user.userId);
            jsonObject.put("is_vip", String.valueOf(user.checkRecord()));
            jsonObject.put("user_country", VpnUtils.getCountryCode(context));
            jsonObject.put("host", server.host);
            jsonObject.put("protocal", port.protocol);
            jsonObject.put("port", port.port);
            jsonObject.put("isWifi", VpnUtils.isWifiConnected(context));
            jsonObject.put("version_name", VpnUtils.getAppVersionName(context));
            jsonObject.put("channel_name", VpnUtils.getMetaString(context, "UMENG_CHANNEL", "DEFAULT"));
            jsonObject.put("system_language", Locale.getDefault().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public List<VpnServer> shuffleServers(List<VpnServer> vpnServers) {
        Collections.shuffle(vpnServers, new Random(System.currentTimeMillis()));
        return vpnServers;
    }

    @Override
    public boolean isVipValid(Membership vip) {
        if (vip.getRemainTime() > 0) {
            return true;
        }

        if (vip.isAutoRenewing()) {
            return vip.getExpireTime() + 2 * AlarmManager.INTERVAL_DAY > vip.getRequestTime();
        } else {
            return vip.getExpireTime() > vip.getRequestTime();
        }
    }

    /**
     * The same expiry rule as isVipValid without the remaining-time shortcut.
     */
    public boolean isVipActive(Membership vip) {
        if (vip.isAutoRenewing()) {
            return vip.getExpireTime() + 2 * AlarmManager.INTERVAL_DAY > vip.getRequestTime();
        } else {
            return vip.getExpireTime() > vip.getRequestTime();
        }
    }

    @Override
    public String getServersListPath() {
        return "/query/servers_list_opt/";
    }

    @Override
    public String getPingPath() {
        return "/service/ping/";
    }

    @Override
    public String getActivatePath() {
        return "/activate/";
    }

    @Override
    public String getRemainsPath() {
        return "/v3/query/data/remains/";
    }

    @Override
    public String getConnRecordPath() {
        return "/service/conn_record/";
    }

    @Override
    public boolean isMtuTestEnabled() {
        return false;
    }

    @Override
    public boolean isFallbackEnabled() {
        return true;
    }

    @Override
    public String getServerListFileName() {
        return "server_list_opt.json";
    }
}
