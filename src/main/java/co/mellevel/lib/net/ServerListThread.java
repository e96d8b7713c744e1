/*
 * Fetches the VPN server list, selects candidates, pings them and stores the reachable ones. run()
 * tries sources in order: the API (only with a stored connection), a cache file checked against
 * the app version, a JSON from FirebaseConfigManager, then a bundled asset. parseServers picks the
 * entry for the network country or DEFAULT. The list goes to SdkState.serverList and its countries
 * and areas are saved. selectServers caps non-VIP servers per country and area, and pingServers
 * pings them in batches of 50. Reachable servers are saved and unreachable hosts go to
 * SdkState.blockedServers; if none are reachable, random rescue servers are filled in. A static
 * running flag and the part-ping timestamp throttle start(), and steps are broadcast along the
 * way.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.helper.ApiService;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.json.DebugLog;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.OpenVpnConfig;
import co.mellevel.lib.model.PlainVpnConfig;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.ActionNames;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.FileIo;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.Prefs;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListThread extends Thread {
    /**
     * Bypasses the five-minute throttle in start() and forces a full ping in needPing().
     */
    private boolean forceRefresh;
    private Context appContext;
    /**
     * Port config for servers without their own "config"; once set by a country object or
     * common_config.json it is kept for later parses on this instance.
     */
    private JSONObject commonConfig;
    /**
     * Set at the start of run(); trackTimedEvent measures its delay from here.
     */
    private long startTime;
    /**
     * Static so every instance shares it; set in start() and cleared at the end of run().
     */
    private static volatile boolean running;

    public ServerListThread(Context context) {
        // Keeps the application context, which outlives whatever component passed the context in.
        appContext = context.getApplicationContext();
    }

    public ServerListThread setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void start() {
        long lastPartPingTime = PreferenceStore.getInstance().getPartPingServerTime();
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - lastPartPingTime;
        // Example: last part ping two minutes ago gives 120,000 < 300,000, so the call is ignored
        // unless forced; a stored 0 means never pinged and does not throttle.
        if (!forceRefresh && lastPartPingTime > 0 && duration < 300000L) return;
        if (running) return;

        running = true;
        super.start();
    }

    @Override
    public void run() {
        running = true;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        startTime = System.currentTimeMillis();
        trackEvent("vpn_2_get_server_list_start");
        sendStep(103);
        // Published before selection because fillRescueServers draws rescue servers from
        // SdkState.serverList.
        SdkState.serverList = fetchServerList();
        if (SdkState.serverList != null) {
            trackTimedEvent("vpn_2_get_server_list_succ", "count", String.valueOf(SdkState.serverList.size()));
            VpnUtils.saveCountries(appContext, SdkState.serverList);
            VpnUtils.saveServerAreas(appContext, SdkState.serverList);
            try {
                // Countries and areas are already saved at this point; if the ApiService lookup
                // fails, nothing is selected or pinged.
                List<VpnServer> candidates = selectServers(AppTypeHelper.getApiService().shuffleServers(SdkState.serverList));
                pingServers(candidates);
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            trackEvent("vpn_2_get_server_list_fail");
        }
        sendStep(104);
        running = false;
    }

    private List<VpnServer> fetchServerList() {
        // An unset uid stores an empty valid-server list and returns null without trying cache,
        // remote config or asset.
        if (SdkState.vpnConnection != null
                && SdkState.vpnConnection.uid == ConnectionInfo.UNSET_ID) {
            trackTimedEvent("vpn_2_get_server_list_error", "reason", "Auth Exception");
            VpnUtils.saveValidServers(appContext, new ArrayList<VpnServer>());
            return null;
        }

        List<VpnServer> validList;
        if (SdkState.vpnConnection != null) {
            try {
                ApiService apiService = AppTypeHelper.getApiService();
                // Always the primary URL; this path never uses the backup URLs.
                String apiUrl = ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.SERVERS_LIST_OPT);
                JSONObject result = apiService.requestServerList(appContext, apiUrl, startTime);
                validList = parseServers(result);
                // Applied to SdkState.availableServers as a side effect; the fetched list itself
                // is returned unchanged.
                validList = mergeServerLoads(validList);
                if (validList != null) trackEvent("vpn_2_get_server_list_from_api");
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
                validList = null;
            }
        } else {
            validList = null;
        }
        if (validList != null) return validList;

        // Reached when there is no connection, the lookup failed or the API response did not
        // parse.
        validList = loadServersFromCache();
        if (validList != null) {
            trackEvent("vpn_2_get_server_list_from_cache");
            return validList;
        }

        validList = fetchServersFromFirebase();
        if (validList != null) {
            trackEvent("vpn_2_get_server_list_from_firebase");
            return validList;
        }

        validList = loadServersFromApk();
        if (validList != null) {
            trackEvent("vpn_2_get_server_list_from_apk");
            return validList;
        }
        // Null here, since every source failed.
        return validList;
    }

    private List<VpnServer> fetchServersFromFirebase() {
        JSONObject config = null;
        try {
            config = FirebaseConfigManager.getJsonOrAssets(AppTypeHelper.getApiService().getServerListFileName(), false);
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        return parseServers(config);
    }

    private List<VpnServer> loadServersFromCache() {
        List<VpnServer> validList = null;
        int cacheVersion = PreferenceStore.getInstance().getCacheServerVersionCode();
        int versionCode = VpnUtils.getAppVersionCode(appContext);
        // Example: app version 42 against a cache written by 41 skips the cache; an equal or older
        // app version reads it.
        if (versionCode > cacheVersion) return validList;

        String filePath = VpnUtils.getFilePath(appContext, "server_list_opt.json");
        if (!new File(filePath).exists()) return validList;

        try {
            String content = FileIo.readText(filePath, "UTF-8");
            JSONObject json = new JSONObject(content);
            validList = parseServers(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return validList;
    }

    private List<VpnServer> loadServersFromApk() {
        String content = VpnUtils.readAssetText(appContext, "server_list_opt.json");
        if (content == null) return null;

        try {
            JSONObject json = new JSONObject(content);
            return parseServers(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies appType from each fetched entry onto the entry in SdkState.availableServers with the
     * same host; with duplicate hosts, the last match wins.
     */
    private List<VpnServer> mergeServerLoads(List<VpnServer> newList) {
        if (SdkState.availableServers == null || newList == null) {
            return newList;
        }

        for (VpnServer item : SdkState.availableServers) {
            for (VpnServer vpnServer : newList) {
                if (item.host.equals(vpnServer.host)) {
                    item.appType = vpnServer.appType;
                }
            }
        }
        return newList;
    }

    private List<VpnServer> parseServers(JSONObject data) {
        if (data == null) return null;

        String countryCode = VpnUtils.getNetworkCountryIso(appContext);
        // Example: "us" becomes key "US"; if there is no "US" object, or the ISO is empty, the
        // DEFAULT object is used, and without that parseServerObject returns null.
        String key = !TextUtils.isEmpty(countryCode) ? countryCode.toUpperCase(Locale.US) : "DEFAULT";
        JSONObject item = data.optJSONObject(key);
        if (item == null) {
            item = data.optJSONObject("DEFAULT");
        }

        List<VpnServer> validList = null;
        // A parse error yields null so the next source is tried.
        try {
            validList = parseServerObject(item);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return validList;
    }

    private List<VpnServer> parseServerObject(JSONObject countryObj) throws JSONException {
        if (countryObj == null) return null;

        // A country-level "config" replaces the shared config; common_config.json is loaded only
        // while none is set.
        if (countryObj.has("config")) {
            commonConfig = countryObj.getJSONObject("config");
        }

        if (commonConfig == null) {
            commonConfig = FirebaseConfigManager.getJson("common_config.json");
        }

        JSONArray allMtuArray = countryObj.optJSONArray("all_mtus");
        if (allMtuArray != null && allMtuArray.length() != 0) {
            StringBuilder builder = new StringBuilder();
            // Stored in reverse order with a trailing comma: [1400,1300,1200] becomes
            // "1200,1300,1400,".
            for (int k = allMtuArray.length() - 1; k >= 0; k--) {
                builder.append(allMtuArray.optInt(k)).append(",");
            }
            Prefs.putString(appContext, "all_mtus", builder.toString());

            if (VpnUtils.shouldSaveValidMtu(appContext, 2)) {
                // Takes the array's first element, not the last one stored in the string.
                Prefs.putInt(appContext, "valid_mtu", allMtuArray.optInt(0));
                Prefs.putLong(appContext, "save_valid_mtu_millis", System.currentTimeMillis());
            }
        } else {
            // A missing or empty "all_mtus" array stores -1.
            Prefs.putInt(appContext, "valid_mtu", -1);
        }

        // "servers" is required; getJSONArray throws when it is absent, and parseServers turns
        // that into a null list. VIP and ext servers are appended after the free ones.
        List<VpnServer> validList = parseServerArray(countryObj.getJSONArray("servers"), PlanType.FREE);
        if (countryObj.has("vip_servers")) {
            validList.addAll(parseServerArray(countryObj.getJSONArray("vip_servers"), PlanType.VIP));
        }
        String extTabName = null;
        if (countryObj.has("ext")) {
            JSONArray array = countryObj.optJSONArray("ext");
            if (array != null && array.length() > 0) {
                // Only the first ext entry is used; its tag names the ext tab, which is stored as
                // null when there is no ext entry.
                JSONObject exts = array.optJSONObject(0);
                extTabName = exts.optString("tag");
                validList.addAll(parseServerArray(exts.getJSONArray("servers"), PlanType.EXT));
            }
        }

        PreferenceStore.getInstance().setExtTabName(extTabName);
        return validList;
    }

    private ArrayList<VpnServer> parseServerArray(JSONArray array, PlanType planType) throws JSONException {
        ArrayList<VpnServer> servers = new ArrayList<>();
        if (array.length() == 0) return servers;

        for (int i = 0; i < array.length(); i++) {
            JSONObject srv = array.getJSONObject(i);
            String origin = srv.getString("country");
            VpnServer vpnServer = new VpnServer(origin);
            vpnServer.host = srv.getString("host");
            // Prefers "load", then "server_load"; optInt gives 0 when the key is absent.
            vpnServer.appType = srv.optInt(srv.has("load") ? "load" : "server_load");
            vpnServer.area = srv.optString("city", "");
            // lastPing holds the "mtu" value and failCount the "control-channel-mtu" value, each
            // -1 when absent; parsePorts reads them back.
            vpnServer.lastPing = srv.optInt("mtu", -1);
            vpnServer.failCount = srv.optInt("control-channel-mtu", -1);
            // EXT servers count as vip too, so selectServers treats them like VIP servers.
            vpnServer.vip = planType != PlanType.FREE;
            vpnServer.serverType = planType;
            if (srv.has("config")) {
                parsePorts(vpnServer, srv.getJSONObject("config"));
            } else {
                parsePorts(vpnServer, commonConfig);
            }
            servers.add(vpnServer);
        }
        return servers;
    }

    /**
     * Builds port entries in this order: plain tcp, plain udp, then OpenVpnConfig tcp and udp from
     * "prior_ports". Each OpenVpnConfig carries the obscure-key and a control-channel mtu. A
     * missing array adds nothing, and all entries are attached with addSubServers.
     */
    private void parsePorts(VpnServer server, JSONObject config) {
        List<ServerPort> configList = new ArrayList<>();
        JSONArray array;
        if (config.has("ports")) {
            JSONObject obj = config.optJSONObject("ports");
            array = obj.optJSONArray("tcp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    configList.add(new PlainVpnConfig(server.host, "tcp", array.optInt(i)));
                }
            }
            array = obj.optJSONArray("udp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    configList.add(new PlainVpnConfig(server.host, "udp", array.optInt(i)));
                }
            }
        }

        if (config.has("prior_ports")) {
            JSONObject obj = config.optJSONObject("prior_ports");
            // optString gives "" and optInt gives 0 when these keys are absent.
            String key = obj.optString("obscure-key");
            int chMtu = obj.optInt("control-channel-mtu");

            array = obj.optJSONArray("tcp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    configList.add(new OpenVpnConfig(key, chMtu, server.host, "tcp", array.optInt(i)));
                }
            }

            array = obj.optJSONArray("udp");
            if (array != null) {
                // udp ports take the server's own control-channel mtu when both of its mtu values are set
                if (server.lastPing > 0 && server.failCount > 0) {
                    chMtu = server.failCount;
                }

                // The override happens after the tcp loop. Example: server mtu 1400 and
                // control-channel-mtu 1200 give udp entries 1200 while tcp entries keep the
                // prior_ports value.
                for (int i = 0; i < array.length(); i++) {
                    configList.add(new OpenVpnConfig(key, chMtu, server.host, "udp", array.optInt(i)));
                }
            }
        }

        server.addSubServers(configList);
    }

    /**
     * Puts vip servers in one list and keeps at most the first three non-VIP servers per flag:area
     * key. Example: five free "DE:Berlin" servers keep only the first three in shuffled order.
     * When connected, VIP servers are pinged. Otherwise, with fallback enabled, they are only made
     * visible. SdkState.visibleServers is rebuilt and written to server_visible.ser.
     */
    private List<VpnServer> selectServers(List<VpnServer> allItems) {
        List<VpnServer> serverList = new ArrayList<>();
        Map<String, List<VpnServer>> items = new HashMap<>();
        List<VpnServer> selected = new ArrayList<>();
        SdkState.visibleServers.clear();
        for (VpnServer srv : allItems) {
            if (srv.vip) {
                serverList.add(srv);
            } else {
                String countryArea = srv.flag + ":" + srv.area;
                if (!items.containsKey(countryArea)) {
                    items.put(countryArea, new ArrayList<VpnServer>());
                }
                List<VpnServer> areaList = items.get(countryArea);
                if (areaList.size() < 3) {
                    areaList.add(srv);
                }
            }
        }

        if (SdkState.isConnected()) {
            selected.addAll(serverList);
        } else {
            try {
                if (AppTypeHelper.getApiService().isFallbackEnabled()) {
                    SdkState.visibleServers.addAll(serverList);
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        }

        // HashMap values come in no fixed order, so area groups are not ordered by country.
        Collection<List<VpnServer>> values = items.values();
        for (List<VpnServer> area : values) {
            selected.addAll(area);
        }
        SdkState.visibleServers.addAll(selected);

        String visibleCacheFile = VpnUtils.getFilePath(appContext, "server_visible.ser");
        FileIo.writeList(visibleCacheFile, SdkState.visibleServers);

        return selected;
    }

    /**
     * A full ping is needed when forced, when there is no previous available list, or when the
     * last full ping is outside the ping period.
     */
    private boolean needPing() {
        return forceRefresh
                || SdkState.availableServers == null
                || SdkState.availableServers.size() == 0
                || !VpnUtils.isWithinPingPeriod(PreferenceStore.getInstance().getPingServerTime());
    }

    private void pingServers(List<VpnServer> servers) {
        if (servers == null || servers.size() == 0 || !VpnUtils.isNetworkConnected(appContext)) {
            return;
        }
        long startPingTime = System.currentTimeMillis();
        List<List<VpnServer>> pairs = null;
        boolean isFullPing = needPing();
        // Partial ping: servers already in SdkState.availableServers reuse their old results and
        // go to the second list, so only new servers are pinged.
        if (!isFullPing) {
            pairs = splitServers(servers, false);
            if (pairs != null) {
                servers = pairs.get(0);
            }
        } else if (SdkState.isConnected()) {
            pairs = splitServers(servers, true);
            if (pairs != null) {
                servers = pairs.get(0);
            }
        }

        // If the split leaves nothing to ping, the method returns before saving or updating any
        // timestamp.
        if (servers == null || servers.size() == 0) {
            return;
        }

        trackEvent("vpn_3_ping_server_list_start");
        int from = 0;
        // Batches of 50: 120 servers give batches [0,50), [50,100) and [100,120), each with its
        // own PingTester.
        do {
            int end = from + 50;
            if (end > servers.size()) {
                end = servers.size();
            }
            PingTester pingTester = new PingTester();
            pingTester.setHosts(servers.subList(from, end));
            pingTester.start();
            from = end;
        } while (from < servers.size());

        // Unpinged servers join the list. When connected, each takes the ping and sub servers of a
        // pinged server for which isSameServer is true and whose ping is not -1.
        if (pairs != null && !pairs.get(1).isEmpty()) {
            List<VpnServer> dummyCircle = pairs.get(1);
            if (SdkState.isConnected()) {
                for (VpnServer fakeSer : dummyCircle) {
                    for (VpnServer realSer : servers) {
                        if (fakeSer.isSameServer(realSer)) {
                            if (realSer.getPing() != -1) {
                                fakeSer.setPing(realSer.getPing());
                                fakeSer.setSubServers(realSer.getSubServers());
                            }
                        }
                    }
                }
            }
            servers.addAll(dummyCircle);
        }

        List<VpnServer> availableList = new ArrayList<>();
        JSONArray pingValidHosts = new JSONArray();
        JSONArray pingInvalidHosts = new JSONArray();
        HashSet<String> blockedServers = new HashSet<>();
        // A server counts as reachable when it has at least one sub server; all other hosts
        // replace SdkState.blockedServers as a whole.
        for (VpnServer item : servers) {
            if (item.getSubServers() != null && item.getSubServers().size() > 0) {
                availableList.add(item);
                pingValidHosts.put(item.host);
            } else {
                pingInvalidHosts.put(item.host);
                blockedServers.add(item.host);
            }
        }
        SdkState.blockedServers = blockedServers;

        reportPingResult(pingValidHosts, pingInvalidHosts);
        boolean emergency = fillRescueServers(availableList);

        VpnUtils.saveValidServers(appContext, availableList);
        // The part-ping time is stored on every success, and the full-ping time only after a full
        // ping; start() and needPing read them back.
        if (!emergency && availableList.size() > 0) {
            long pingTime = (System.currentTimeMillis() - startPingTime) / 1000;
            trackTimedEvent("vpn_3_ping_server_list_succ", "pingTime", String.valueOf(pingTime));
            sendStep(120);

            if (isFullPing) {
                PreferenceStore.getInstance().setPingServerTime(System.currentTimeMillis());
            }
            PreferenceStore.getInstance().setPartPingServerTime(System.currentTimeMillis());
        } else {
            sendStep(121);
            trackEvent("vpn_3_ping_server_list_fail");
        }
    }

    /**
     * Called with an empty list, this picks rescueCount distinct random indices from
     * SdkState.serverList. Servers with sub servers are added with ping 100 and appType 50. It
     * returns true even if none of the picked servers qualify. rescue_count comes from app_config,
     * where a missing entry or 0 means 4. It is capped at the list size: 3 servers with
     * rescue_count 6 pick all three indices.
     */
    private boolean fillRescueServers(List<VpnServer> availableList) {
        if (availableList.size() != 0) {
            PreferenceStore.getInstance().setRescue(false);
            return false;
        }

        if (SdkState.serverList == null || SdkState.serverList.size() == 0) {
            return false;
        }

        int allCount = SdkState.serverList.size();
        JSONObject appConfig = FirebaseConfigManager.getJson("app_config");
        int rescueCount = appConfig == null ? 4 : appConfig.optInt("rescue_count");
        if (rescueCount == 0) rescueCount = 4;
        rescueCount = rescueCount > allCount ? allCount : rescueCount;
        ArrayList<Integer> seqs = new ArrayList<>();
        Random random = new Random();
        // Ends because rescueCount never exceeds the number of distinct indices.
        while (seqs.size() < rescueCount) {
            int num = random.nextInt(allCount);
            if (!seqs.contains(num)) {
                seqs.add(num);
                VpnServer server = SdkState.serverList.get(num);
                if (server.getSubServers() != null && server.getSubServers().size() > 0) {
                    server.setPing(100);
                    server.appType = 50;
                    availableList.add(server);
                }
            }
        }
        PreferenceStore.getInstance().setRescue(true);
        return true;
    }

    /**
     * Returns [to ping, not to ping]. With preferVip true but connected false, neither branch runs
     * and both lists come back empty.
     */
    private List<List<VpnServer>> splitServers(List<VpnServer> servers, boolean preferVip) {
        List<VpnServer> uncall = new ArrayList<>();
        List<VpnServer> called = new ArrayList<>();
        List<VpnServer> available = SdkState.availableServers;
        List<String> idents = new ArrayList<>();
        boolean connected = SdkState.isConnected();

        for (VpnServer serv : servers) {
            if (preferVip && connected) {
                if (serv.vip) {
                    uncall.add(serv);
                } else {
                    String ident = serv.flag + ":" + serv.area;
                    if (!idents.contains(ident)) {
                        uncall.add(serv);
                        idents.add(ident);
                    } else {
                        called.add(serv);
                    }
                }
                continue;
            }

            if (!preferVip) {
                boolean found = false;
                // Only reached on the partial path, which needPing allows only when
                // availableServers is non-null and non-empty.
                for (VpnServer pinged : available) {
                    if (serv.host.equals(pinged.host)) {
                        serv.setPing(pinged.getPing());
                        serv.setSubServers(pinged.getSubServers());
                        called.add(serv);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    if (connected) {
                        if (serv.vip) {
                            uncall.add(serv);
                        } else {
                            String ident = serv.flag + ":" + serv.area;
                            if (!idents.contains(ident)) {
                                uncall.add(serv);
                                idents.add(ident);
                            } else {
                                called.add(serv);
                            }
                        }
                    } else {
                        uncall.add(serv);
                    }
                }
            }
        }

        ArrayList<List<VpnServer>> pairs = new ArrayList<>();
        pairs.add(uncall);
        pairs.add(called);
        return pairs;
    }

    private void trackEvent(String event) {
        trackTimedEvent(event, null, null);
    }

    /**
     * Delay is whole seconds since startTime. Outside 0..120, for example 130 s, it logs
     * vpn_4_connect_fail_timeout with the event name instead of the event.
     */
    private void trackTimedEvent(String event, String key, String value) {
        int delay = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (delay < 0 || delay > 120) {
            StatsTracker.logEventWithParam(appContext, "vpn_4_connect_fail_timeout", event);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        params.put("is_wifi", VpnUtils.isWifiConnected(appContext) ? "yes" : "no");
        params.put("country", VpnUtils.getCountryCode(appContext));
        params.put("_value", String.valueOf(delay));

        // The extra pair is added only when both key and value are given, as trackEvent passes
        // neither.
        if (key != null && value != null) {
            params.put(key, value);
        }
        StatsTracker.logEventWithMap(appContext, event, params);
    }

    private void sendStep(int step) {
        Intent intent = new Intent(ActionNames.getBroadcastAction());
        intent.putExtra("step", step);
        appContext.sendBroadcast(intent);
    }

    /**
     * Posts country, operator and valid and invalid hosts to the SERVER_PING endpoint on
     * TaskExecutor, off this thread. A failed JSON put leaves those fields out, and post errors
     * print only when DebugLog is enabled.
     */
    private void reportPingResult(JSONArray validHosts, JSONArray invalidHosts) {
        final JSONObject object = new JSONObject();
        try {
            object.put("country", VpnUtils.getCountryCode(appContext));
            object.put("network", VpnUtils.getNetworkOperatorName(appContext));
            object.put("valid", validHosts);
            object.put("invalid", invalidHosts);
        } catch (JSONException e) {
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiHttpClient.getInstance().post(ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.SERVER_PING), object);
                } catch (URISyntaxException e) {
                    if (DebugLog.isEnabled()) e.printStackTrace();
                } catch (JSONException e) {
                    if (DebugLog.isEnabled()) e.printStackTrace();
                } catch (IOException e) {
                    if (DebugLog.isEnabled()) e.printStackTrace();
                }
            }
        });
    }
}
