/*
 * Calls the backend for the VPN server list and supplies the fixed endpoint paths and rules the
 * rest of the SDK reads through ApiService. requestServerList POSTs app identity, the stored
 * account credentials, the country and a random nonce, signed with an X-Auth-Token header built
 * from that nonce. It caches the parsed reply to server_list_opt.json and returns it, or returns
 * null on any failure. requestServerList and buildConnectParams both read SdkState.vpnConnection,
 * so it must be set before either is called. The other methods shuffle servers, judge membership
 * validity and weigh servers by measured duration.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.json.DebugLog;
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

public class DefaultServerApi implements ApiService {

  /**
   * Public and mutable, so any code can change it for every user of the class.
   */
  public static int defaultDelay = 100;

  @Override
  public JSONObject requestServerList(Context context, String url, long startTime) {
    // Without connection info, returns null before any network work.
    if (SdkState.vpnConnection == null) {
      return null;
    }

    try {
      // Nonce is in [0, 10,000,000) and goes into both the body and the token, so each token
      // matches one request.
      String nonce = String.valueOf(new Random().nextInt(10 * 1000 * 1000));
      String country = VpnUtils.getNetworkCountryIso(context);
      // A missing or non-two-letter code, such as "" or "usa", becomes "default".
      if (country == null || country.length() != 2) {
        country = "default";
      }

      JSONObject reqJson = new JSONObject();
      reqJson.put("app_type", AppTypeDetector.getAppType().getCode());
      reqJson.put("user_id", SdkState.vpnConnection != null ? SdkState.vpnConnection.userId : "null");
      reqJson.put("user_name", PreferenceStore.getInstance().getVpnAccount());
      reqJson.put("user_passwd", PreferenceStore.getInstance().getVpnPassword());
      reqJson.put("country", country);
      reqJson.put("app_package_name", context.getPackageName());
      reqJson.put("app_ver_code", String.valueOf(VpnUtils.getAppVersionCode(context)));
      reqJson.put("app_ver_name", VpnUtils.getAppVersionName(context));
      reqJson.put("nonce", nonce);

      String token = VpnUtils.buildAuthToken(context, nonce);
      // A "-" token abandons the request and returns null without posting.
      if ("-".equals(token)) {
        return null;
      }

      Map<String, String> header = new HashMap<>();
      header.put("X-Auth-Token", token);
      header.put("Accept-Encoding", "gzip");

      String content = ApiHttpClient.getInstance().post(url, header, reqJson);
      if (DebugLog.isEnabled()) {
        DebugLog.log("RobotHelper", "getServersFromApi(), post: URL" + url + "\nRESULT=" + content);
      }
      // A blank or whitespace-only reply returns null, and nothing is cached.
      if (TextUtils.isEmpty(content.trim())) {
        return null;
      }

      // A malformed reply throws JSONException, which the Throwable branch reports as a stats
      // event.
      JSONObject json = new JSONObject(content);
      // Same file name that getServerListFileName returns here.
      FileIo.writeText(VpnUtils.getFilePath(context, "server_list_opt.json"), json.toString(), "UTF-8");
      PreferenceStore.getInstance().setCacheServerVersionCode(VpnUtils.getAppVersionCode(context));

      return json;
    } catch (AuthException e) {
      // Logs the time since startTime and saves an empty valid-server list, then falls through to
      // return null.
      ActivationTracker.logStepSince(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
      VpnUtils.saveValidServers(context, new ArrayList<>());
    } catch (Throwable e) {
      e.printStackTrace();
      // Reports the configured SERVERS_LIST_OPT URL, which may differ from the url argument.
      Map<String, String> bundle = new HashMap<>();
      bundle.put("exception", e.getMessage());
      bundle.put("country", VpnUtils.getCountryCode(context));
      bundle.put("url", ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.SERVERS_LIST_OPT));
      StatsTracker.logEventWithMap(context, "vpn_x_server_api_exception", bundle);
    }
    return null;
  }

  @Override
  public ConnectionInfo parseUserInfo(JSONObject json) throws JSONException {
    ConnectionInfo conn = new ConnectionInfo();
    // id and userId both come from user_id; a missing key throws JSONException to the caller.
    conn.id = json.getInt("user_id");
    conn.userId = json.getInt("user_id");
    conn.token = json.getString("token");
    return conn;
  }

  @Override
  public JSONObject buildConnectParams(Context context, ConnectionInfo conn, VpnServer server, int portNum) {
    JSONObject json = new JSONObject();
    try {
      // An out-of-range portNum throws here before anything is put, so the caller gets an empty
      // object.
      ServerPort port = server.getSubServers().get(portNum);
      json.put("app_type", VpnUtils.getMetaInt(context, "app_type"));
      // Reads SdkState.vpnConnection rather than conn; if it is null, the result holds only
      // app_type.
      json.put("user_id", SdkState.vpnConnection.userId);
      json.put("token", SdkState.vpnConnection.token);
      json.put("user_country", VpnUtils.getCountryCode(context));

      json.put("host", server.host);
      json.put("port", port.port);
      json.put("protocol", port.protocol);

      json.put("app_pkg_name", context.getPackageName());
      json.put("version", VpnUtils.getAppVersionName(context));
      json.put("network_type", VpnUtils.getNetworkType(context));
      json.put("network_name", VpnUtils.getNetworkOperatorName(context));
      json.put("sys_lang", Locale.getDefault().toString());

      //是否订阅了Pro
      json.put("is_vip", String.valueOf(conn.checkRecord()));
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public List<VpnServer> shuffleServers(List<VpnServer> servers) {
    // Shuffles the caller's list in place with a time-seeded Random and returns that same list.
    Collections.shuffle(servers, new Random(System.currentTimeMillis()));
    return servers;
  }

  @Override
  public boolean isVipValid(Membership membership) {
    // Positive remaining time counts as valid whatever the expiry.
    if (membership.getRemainTime() > 0L) {
      return true;
    }

    if (membership.isAutoRenewing()) {
      // Auto-renewing plans get a grace of 2 days (172,800,000 ms) past expiry.
      return membership.getExpireTime() + 2 * 24 * 3600 * 1000L > System.currentTimeMillis();
    } else {
      // Non-renewing plans stay valid only while expiry is later than getUtcDayStartMillis.
      return membership.getExpireTime() > VpnUtils.getUtcDayStartMillis();
    }
  }

  @Override
  public int getServerWeight(int retries, int duration) {
    // Faster is heavier: duration 1200 gives 1800, 3000 or more gives 1, and 0 or less gives 0.
    if (duration <= 0) return 0;
    return duration < 3000 ? (3000 - duration) : 1;
  }

  @Override
  public String getServersListPath() {
    return "/servers_list/";
  }

  @Override
  public String getPingPath() {
    return "/reports/ping/";
  }

  @Override
  public String getActivatePath() {
    return "/activate/";
  }

  @Override
  public String getRemainsPath() {
    return "/v2/query/data/remains/";
  }

  @Override
  public String getConnRecordPath() {
    return "/reports/conn/";
  }

  @Override
  public boolean isMtuTestEnabled() {
    // Both flags are off in this implementation.
    return false;
  }

  @Override
  public boolean isFallbackEnabled() {
    return false;
  }

  @Override
  public String getServerListFileName() {
    return "server_list_opt.json";
  }
}
