/*
 * Manages OpenVPN connections as a process-wide singleton. It loads the cached user and server
 * lists, starts activation and server-list downloads, picks a server and sub-port, starts
 * OpenVpnService, and reports each stage to registered VpnStateListener objects through a Handler.
 * StatusReceiver handles status broadcasts from the service: it records results and, on
 * disconnect, calls fallbackToNext. That method tries the next port of the same server, then
 * another server of the same type, before reporting a disconnect. connect must run first, because
 * it sets started and registers both receivers. Server and user state is shared through SdkState
 * statics.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.helper.ApiService;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ConnRecordTask;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.net.SimpleHttpClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.openvpn.VpnThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.utils.ActionNames;
import co.mellevel.lib.utils.ActivationTracker;
import co.mellevel.lib.utils.AdTools;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.Prefs;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mutable connection state lives here and is touched from Handler tasks, broadcast receivers and
 * background executor tasks.
 */
public class VpnConnectManager {
    /**
     * Guards the listener list in addListener, removeListener, ConnectingTask and ErrorTask.
     */
    private static final Object lock = new Object();
    /**
     * Created lazily by getInstance; getExistingInstance returns null until that first call.
     */
    private static VpnConnectManager instance;
    private Context context;
    private Handler handler;
    private List<VpnStateListener> listeners;
    /**
     * Set true by ConnectingTask and cleared by ConnectedTask, DisconnectTask and disconnect.
     */
    private boolean connecting;
    /**
     * Set by disconnect and cleared by connect. While true, startConnection returns at once,
     * fallbackToNext refuses to retry, and both reconnectCheck and TrafficReceiver force the
     * service down.
     */
    private boolean stopRequested;

    private StatusReceiver statusReceiver;
    private TrafficReceiver trafficReceiver;
    /**
     * Wall-clock millis at which CONNECTED was first seen after some other state.
     */
    private long timestamp;

    /**
     * True from connect until disconnect; fallbackToNext and ReconnectTask both require it.
     * StatusReceiver also clears it after a connect when one of the listed packages is installed.
     */
    private boolean started = false;
    private boolean paused = false;
    /**
     * Set when connect is called before the config is valid; activation step 104 then calls
     * startConnection(-1) instead of posting PrepareTask.
     */
    private boolean reconnectPending;
    private boolean waitingActivation = false;
    /**
     * Chooses which branch nextServer uses: the index walk when true, the same-country search when
     * false.
     */
    private boolean sequentialSwitch = true;
    /**
     * When true, the next CONNECTED logs the seconds elapsed since installMillis and then clears
     * this flag.
     */
    private boolean reinstallReconnect = false;
    private long installMillis;
    private List<VpnProfile> profileList;
    private VpnProfile selectedProfile;
    private VpnServer currentServer;
    /**
     * Used only by the sequential branch of nextServer. It is incremented before use, so the first
     * sequential pick scans from index 1.
     */
    private int serverIndex;
    /**
     * Set true when nextServer restarts from the front of the list, and false when it moves
     * forward or a port switch happens.
     */
    private boolean wrapAround;
    /**
     * Index into currentServer.getSubServers() for the port being tried; reset to 0 whenever a new
     * server is chosen.
     */
    private int itemIndex;
    /**
     * Stays 0 until the first startVpnService, so isConnectTimedOut is false before any attempt.
     */
    private long lastAttemptMillis;
    /**
     * 20000 ms, set by the constructor via setTimeoutSeconds(20).
     */
    private long timeoutMillis;

    /**
     * Registered only when activation is needed; step values 104, 20 and 102 are each handled
     * differently.
     */
    private VpnActivateReceiver.ActivatedListener activateListener = new VpnActivateReceiver.ActivatedListener() {
        @Override
        public void onActivated(int step) {
            // activation finished, server list loaded
            if (step == 104) {
                // The profile list is rebuilt only when servers exist and match the app version;
                // otherwise error 2 is posted.
                if (isConfigValid()) {
                    profileList = VpnUtils.toServerItems(SdkState.availableServers);
                    if (reconnectPending) {
                        startConnection(-1);
                    } else {
                        handler.post(new PrepareTask());
                    }
                } else {
                    handler.post(new ErrorTask(2));
                }

                // Cleared after either outcome of step 104, so a later step 20 is needed to set it
                // again.
                waitingActivation = false;
            } else if (step == 20) {
                waitingActivation = true;
                handler.post(new ErrorTask(7));
                PreferenceStore.getInstance().setPingServerTime(0);
            } else if (step == 102) {
                // Last partial ping-server time; 0 or less counts as never.
                long last = PreferenceStore.getInstance().getPartPingServerTime();
                // refresh the server list at most every five minutes
                if (SdkState.vpnConnection != null && SdkState.vpnConnection.uid != ConnectionInfo.UNSET_ID) {
                    // 5 * 60 * 1000 = 300000 ms. For example, a last refresh 240000 ms ago is
                    // skipped, while 310000 ms ago starts a ServerListThread unless one is already
                    // running.
                    if (!ServerListThread.isRunning() && (last <= 0 || System.currentTimeMillis() - last >= 5 * 60 * 1000)) {
                        TaskExecutor.getInstance().execute(new ServerListThread(context));
                    }
                }
            }
        }
    };

    private boolean mtuVerified = false;
    private int validMtu = -1;

    /**
     * Posted timeoutMillis after each startVpnService, and removed by the next start or by a
     * CONNECTED broadcast.
     */
    private Runnable reconnectCheck = new Runnable() {
        @Override
        public void run() {
            if (OpenVpnService.isConnected()) {
                return;
            }

            // Both branches shut the service down; the timeout branch needs lastAttemptMillis to
            // be set.
            if (stopRequested) {
                OpenVpnService.disconnect();
            } else if (isConnectTimedOut()) {
                OpenVpnService.disconnect();
            }
        }
    };

    /**
     * The context is used only on the first call; later calls ignore theirs.
     */
    public static VpnConnectManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnConnectManager.class) {
                if (instance == null) {
                    instance = new VpnConnectManager(context);
                }
            }
        }
        return instance;
    }

    public static VpnConnectManager getExistingInstance() {
        return instance;
    }

    private VpnConnectManager(Context context) {
        // Keeps the application context, so a short-lived Activity passed in is not retained.
        this.context = context.getApplicationContext();
        // A Handler built with no Looper binds to the calling thread's Looper, so the first
        // getInstance must run on a thread that has one. Every posted task runs on that thread.
        this.handler = new Handler();
        this.listeners = new ArrayList<>();
        // PreferenceStore must be initialised before activateListener and the timeout logic read
        // it.
        PreferenceStore.init(context);
        setTimeoutSeconds(20);

        ActionNames.init(context);
        ApiUrlManager.loadUrls(context);
        // The user info is loaded before needActivation and before any activateIfNeeded call reads
        // SdkState.vpnConnection.
        SdkState.vpnConnection = VpnUtils.loadUserInfo(context);
        //if need activate, register the activate listener
        if (ActivateThread.needActivation(context)) {
            VpnActivateReceiver.register(context, activateListener);
        }

        // Loads the cached servers off the calling thread, then refreshServers either fetches a
        // new list or posts PrepareTask.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SdkState.availableServers = VpnUtils.loadValidServers(context);
                profileList = VpnUtils.toServerItems(SdkState.availableServers);
                SdkState.visibleServers.clear();
                SdkState.visibleServers.addAll(VpnUtils.loadVisibleServers(context));
                refreshServers();
            }
        });
        AdTools.getInstance(context).start(true);
    }

    /**
     * 获取当前选中的服务器，如果需要获取当前连接的服务器，请使用 {@link SdkState#currentServer}
     */
    @Deprecated
    public VpnServer getCurrentServer() {
        return currentServer;
    }

    public VpnProfile getCurrentProfile() {
        return VpnUtils.toProfile(currentServer);
    }

    /**
     * Null listeners are ignored.
     */
    public void addListener(VpnStateListener listener) {
        if (listener != null) {
            synchronized (lock) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Returns false for null or for a listener that was never added.
     */
    public boolean removeListener(VpnStateListener listener) {
        if (listener == null) {
            return false;
        }

        synchronized (lock) {
            return listeners.remove(listener);
        }
    }

    public void refreshServers() {
        fetchServers(false);
    }

    /**
     * Does nothing while offline. checkServerConfig runs first so that activation or backup
     * loading can begin. With no user info the download waits 5000 ms, and a download already
     * running is not duplicated. A valid config with refresh false only posts PrepareTask.
     */
    public void fetchServers(boolean refresh) {
        if (!VpnUtils.isNetworkConnected(context)) {
            return;
        }

        checkServerConfig();

        if (!isConfigValid() || refresh) {
            long delay = SdkState.vpnConnection == null ? 5000 : 0;
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!ServerListThread.isRunning()) {
                                            ServerListThread serverListThread = new ServerListThread(context);
                                            serverListThread.start();
                                        }
                                    }
                                },
                    delay);

        } else {
            handler.post(new PrepareTask());
        }
    }

    /** Activates again when the account needs it, so that a server list can be fetched. */
    public void checkServerConfig() {
        // Re-activation is needed when activation was never done or has expired; otherwise backup
        // servers are loaded.
        if (!ActivateThread.needActivation(context) && !ActivateThread.isActivationExpired()) {
            VpnUtils.loadBackupServers();
        } else {
            ActivateThread activateThread = new ActivateThread(context);
            activateThread.start();
        }
    }

    /**
     * The stored version code must equal the running app's, so after an app update the cached list
     * counts as invalid until it is saved again.
     */
    public boolean isConfigValid() {
        return SdkState.hasServers()
                && Prefs.getInt(context, "version_code_server_valid", 0) == VpnUtils.getAppVersionCode(context);
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void connect(VpnProfile profile) {
        connect(profile, -1);
    }

    /**
     * Receivers are registered once, while their fields are still null. An invalid config defers
     * the start through reconnectPending until activation step 104 resumes it. subServerId selects
     * a port number, with -1 meaning the first port.
     */
    public void connect(VpnProfile profile, int subServerId) {
        started = true;
        stopRequested = false;
        selectedProfile = profile;

        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            context.registerReceiver(statusReceiver, new IntentFilter(ActionNames.getStatusAction()));
        }
        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            context.registerReceiver(trafficReceiver, new IntentFilter(ActionNames.getTrafficAction()));
        }

        if (!isConfigValid()) {
            reconnectPending = true;
            refreshServers();
        } else {
            startConnection(subServerId);
        }
    }

    /**
     * Setting stopRequested makes the following DISCONNECTED broadcast skip fallback and take the
     * shut_down recording path.
     */
    public void disconnect() {
        OpenVpnService.disconnect();
        connecting = false;
        stopRequested = true;
        started = false;
    }

    public boolean isVpnRunning() {
        return OpenVpnService.isConnected();
    }

    private void setTimeoutSeconds(int timeout) {
        // Seconds to millis, for example 20 becomes 20000.
        timeoutMillis = 1000 * timeout;
    }

    public void setProfileName(String profileName) {
        OpenVpnService.setProfileName(profileName);

    }

    public void setConfigureIntent(PendingIntent configureIntent) {
        OpenVpnService.setConfigureIntent(configureIntent);
    }

    public List<VpnProfile> getProfileList() {
        return this.profileList;
    }

    /**
     * Filters SdkState.visibleServers, not profileList; the flag is passed unchanged to
     * VpnUtils.filterByPlan.
     */
    public List<VpnProfile> getFreeProfiles(boolean includeVipProfile) {
        return VpnUtils.filterByPlan(SdkState.visibleServers, PlanType.FREE, includeVipProfile);
    }

    public List<VpnProfile> getVipProfiles(boolean includeExtProfile) {
        return VpnUtils.filterByPlan(SdkState.visibleServers, PlanType.VIP, includeExtProfile);
    }

    public List<VpnProfile> getExtProfiles(boolean includeVipProfile) {
        return VpnUtils.filterByPlan(SdkState.visibleServers, PlanType.EXT, includeVipProfile);
    }

    public VpnProfile getSelectedProfile() {
        return selectedProfile;
    }

    /**
     * Requires getInstance to have been called already, because the three-argument overloads read
     * the existing singleton.
     */
    public static VpnProfile findProfile(String country, String area, PlanType planType) {
        return findProfile(null, country, area, planType);
    }

    public static VpnProfile findProfile(VpnProfile currentProfile, String country, String area, PlanType planType) {
        return findProfile(currentProfile, country, area, planType, false);
    }

    /**
     * 查找下一个配置项
     *
     * @param currentProfile 当前选中的 VPN 配置项
     * @param country        国家
     * @param area           区域
     * @param planType       VPN 类型
     * @param includeSameCC  是否允许连接到相同的国家
     */
    public static VpnProfile findProfile(VpnProfile currentProfile, String country, String area, PlanType planType, boolean includeSameCC) {
        VpnConnectManager manager = VpnConnectManager.getExistingInstance();
        List<VpnProfile> profiles = manager.getProfileList();
        if (profiles == null || profiles.size() == 0) return null;

        // Finds currentProfile by case-insensitive IP and searches from the entry after it. For
        // example, a match at index 3 starts pickProfile at 4. If nothing is found, the loop
        // breaks and the search restarts from 0.
        for (int i = 0; currentProfile != null && i < profiles.size(); i++) {
            if (currentProfile.getIp().equalsIgnoreCase(profiles.get(i).getIp())) {
                VpnProfile setting = VpnUtils.pickProfile(planType, country, area, profiles, i + 1, includeSameCC);
                if (setting != null) {
                    return setting;
                }
                break;
            }
        }

        VpnProfile setting = VpnUtils.pickProfile(planType, country, area, profiles, 0, includeSameCC);
        if (setting != null) {
            return setting;
        }

        // When both searches fail, the input is returned unchanged, which is null if no current
        // profile was given.
        return currentProfile;
    }

    public void setSequentialSwitch(boolean sequentialSwitch) {
        this.sequentialSwitch = sequentialSwitch;
    }

    public void setReinstallReconnect(boolean reinstallReconnect) {
        this.reinstallReconnect = reinstallReconnect;
    }

    public void setInstallMillis(long installMillis) {
        this.installMillis = installMillis;
    }

    /**
     * Clears reconnectPending first, so a deferred connect is consumed even when it returns early.
     */
    private void startConnection(int subServerId) {
        reconnectPending = false;
        // Does nothing when stopped or when OpenVpnService already reports started.
        if (stopRequested || OpenVpnService.isStarted()) {
            return;
        }

        currentServer = selectServer();
        if (currentServer == null) {
            handler.post(new ErrorTask(2));
            return;
        }

        try {
            // A non-null Intent from VpnService.prepare means the user has not granted VPN
            // consent, so listeners are asked to launch it instead of connecting.
            if (VpnService.prepare(context) != null) {
                handler.post(new PrepareIntentTask());
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();

            handler.post(new ErrorTask(4));
            return;
        }

        itemIndex = 0;
        // 选择与传入 id 匹配的子服务器
        if (subServerId != -1) {
            List<ServerPort> subServers = currentServer.getSubServers();
            for (int i = 0; i < subServers.size(); i++) {
                if (subServers.get(i).port == subServerId) {
                    itemIndex = i;
                }
            }
        }
        // Listeners hear onConnecting only when the service was actually started.
        if (startVpnService()) {
            handler.post(new ConnectingTask());
        }
    }

    /**
     * 选择连接的服务器，选择逻辑为
     * 1、如果 selectedProfile 与当前服务器域名相同，则选择当前服务器
     * 2、如果 selectedProfile 不为空（且不是 VIP 或已连接），则根据服务器域名选择
     * 3、否则选择第一个可用的服务器（未连接时跳过 VIP 服务器）
     */
    private VpnServer selectServer() {
        // Host and IP are compared case-sensitively here, unlike findProfile.
        if (selectedProfile != null
                && SdkState.currentServer != null
                && SdkState.currentServer.host.equals(selectedProfile.getIp())) {
            return SdkState.currentServer;
        }
        if (!SdkState.hasServers()) {
            return null;

        } else if (selectedProfile != null
                && (!selectedProfile.isVip() || SdkState.isConnected())) {
            for (VpnServer server : SdkState.availableServers) {
                if (server.host.equals(selectedProfile.getIp())) {
                    return server;
                }
            }

        }

        VpnServer connectServer = null;
        for (VpnServer server : SdkState.availableServers) {
            // VIP servers are skipped unless already connected, so a list of only VIP servers
            // yields null and error 2.
            if (server.vip && !SdkState.isConnected()) {
                continue;
            }
            connectServer = server;
            break;
        }
        return connectServer;
    }

    private VpnServer nextServer() {
        // Returns null when the server being tried is the one currently connected, so fallback
        // never moves off a live server.
        if (!SdkState.hasServers() || currentServer == null || currentServer == SdkState.currentServer) {
            return null;
        }

        if (sequentialSwitch) {
            // With 5 servers, an index of 4 becomes 5, which resets it to 0 and sets wrapAround.
            // The scan then runs forward only and returns null if no later server has the same
            // type.
            serverIndex++;
            if (serverIndex >= SdkState.availableServers.size() || serverIndex < 0) {
                wrapAround = true;
                serverIndex = 0;
            }

            for (int i = serverIndex; i < SdkState.availableServers.size(); i++) {
                if (currentServer.serverType == SdkState.availableServers.get(i).serverType) {
                    return SdkState.availableServers.get(i);
                }
            }

            return null;

        } else { //stay within the selected country
            // The first loop returns the first same-type server after the current host whose flag
            // matches (any flag when ccSelected is null). For example, with same-type servers
            // A(US), B(DE) and C(US) and a US selection, A gives C, while C falls through to the
            // next loop and gives A.
            String ccSelected = (selectedProfile == null) ? null : selectedProfile.getFlag();
            boolean found = false;
            for (VpnServer server : SdkState.availableServers) {
                if (server.serverType != currentServer.serverType) {
                    continue;
                }

                if (found) {
                    if (ccSelected == null || server.flag.equalsIgnoreCase(ccSelected)) {
                        wrapAround = false;
                        return server;
                    }
                } else if (server.host.equalsIgnoreCase(currentServer.host)) {
                    found = true;
                }
            }

            //wrap around to the first server of the same type and country
            for (VpnServer server : SdkState.availableServers) {
                if (server.serverType == currentServer.serverType) {
                    if (ccSelected == null || server.flag.equalsIgnoreCase(ccSelected)) {
                        wrapAround = true;
                        return server;
                    }
                }
            }

            //switch between servers of same type
            wrapAround = true;
            // Reached only when no same-type server has the selected flag, so the country
            // restriction is dropped.
            for (VpnServer server : SdkState.availableServers) {
                if (server.serverType == currentServer.serverType) {
                    return server;
                }
            }

            return null;
        }
    }

    private boolean startVpnService() {
        try {
            // Drops any pending timeout check, so only one is ever scheduled.
            handler.removeCallbacks(reconnectCheck);
            if (VpnService.prepare(context) != null) {
                handler.post(new ErrorTask(5));
                return false;
            }

            // Prepares the config for currentServer's port at itemIndex. On success the start time
            // is recorded and reconnectCheck is scheduled timeoutMillis later. Failure or any
            // Throwable posts error 3.
            boolean prepared = VpnUtils.prepareVpn(context, currentServer, itemIndex);
            if (prepared) {
                context.startService(new Intent(context, OpenVpnService.class));
                lastAttemptMillis = System.currentTimeMillis();
                handler.postDelayed(reconnectCheck, timeoutMillis);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        handler.post(new ErrorTask(3));
        return false;
    }

    private boolean isConnectTimedOut() {
        // For example, a last attempt at t with a 20000 ms timeout, checked at t + 21000 while not
        // running, returns true.
        if (!isVpnRunning() && lastAttemptMillis > 0 && (System.currentTimeMillis() - lastAttemptMillis) >= timeoutMillis) {
            return true;
        }
        return false;
    }

    /**
     * Returning false lets StatusReceiver report the disconnect. Retries need a current server, no
     * stop request, started set and existing VPN consent.
     */
    private boolean fallbackToNext() {
        if (currentServer == null || stopRequested) {
            return false;
        }

        if (!started) {
            return false;
        }

        try {
            if (VpnService.prepare(context) != null) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        // Tries the next port first. For example, with 3 ports itemIndex goes 1, then 2, then 3,
        // which moves on to another server. The first listener returning true from onSwitchPort
        // wins, and later listeners are not asked.
        itemIndex++;
        if (itemIndex < currentServer.getSubServers().size()) {
            ServerPort subServer = currentServer.getSubServers().get(itemIndex);
            wrapAround = false;
            for (VpnStateListener listener : listeners) {
                if (listener.onSwitchPort(subServer.port, subServer.protocol)) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }

        // Reached both when ports are exhausted and when no listener approved the port switch.
        // currentServer is overwritten even by a null result.
        itemIndex = 0;
        currentServer = nextServer();
        if (currentServer == null) {
            return false;
        }

        for (VpnStateListener listener : listeners) {
            if (listener.onSwitchServer(VpnUtils.toProfile(currentServer))) {
                // ReconnectTask runs 1000 ms later and restarts only if started is still true.
                handler.postDelayed(new ReconnectTask(), 1000);
                return true;
            }
        }

        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void runInBackground(Runnable runnable) {
        TaskExecutor.getInstance().execute(runnable);
    }

    /**
     * Runs on the executor. A successful GET of test.conf from the current host sets mtuVerified
     * and reads the cached valid_mtu. The recorded mtu is negated only when a positive validMtu
     * was not verified; for example, 1400 with a failed download records -1400.
     */
    private void testMtu(final long startTimestamp) {
        mtuVerified = false;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    SimpleHttpClient.getInstance().get("http://" + (currentServer == null ? "" : currentServer.host) + "/test.conf", null);
                    // Read only on success; after a failure validMtu keeps its previous field
                    // value, initially -1.
                    validMtu = Prefs.getInt(context, "valid_mtu", -1);
                    mtuVerified = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int mtu = (validMtu <= 0 || mtuVerified) ? validMtu : -validMtu;
                runInBackground(new ConnRecordTask(context, startTimestamp, currentServer, itemIndex, mtu, true));
                if (validMtu > 0) {
                    Map<String, String> map = new HashMap<>();
                    map.put("country", VpnUtils.getCountryCode(context));
                    map.put("isWifi", String.valueOf(VpnUtils.isWifiConnected(context)));
                    if (mtuVerified) {
                        StatsTracker.logEventWithMap(context, "mtu_download_success", map);

                    } else {
                        int cachedMtu = Prefs.getInt(context, "valid_mtu", -1);
                        List<String> mtuList = new ArrayList<>(Arrays.asList(Prefs.getString(context, "all_mtus").split(",")));
                        // Steps back one entry in the comma list. For example, all_mtus
                        // "1500,1400,1300" with cached 1400 stores 1500. A first or missing entry
                        // gives a negative index and stores nothing.
                        int index = mtuList.indexOf(String.valueOf(cachedMtu)) - 1;
                        if (index >= 0) {
                            Prefs.putInt(context, "valid_mtu", Integer.valueOf(mtuList.get(index)));
                            Prefs.putLong(context, "save_valid_mtu_millis", System.currentTimeMillis());
                        }
                        StatsTracker.logEventWithMap(context, "mtu_download_failed", map);
                        JSONObject config = FirebaseConfigManager.getJson("mtu_test");
                        // Only the remote mtu_test config with mtu_reconnect true sends the
                        // status-999 broadcast.
                        boolean reconnect = config != null && config.optBoolean("mtu_reconnect");
                        if (reconnect) {
                            Intent intent = new Intent(ActionNames.getStatusAction());
                            intent.putExtra("status", 999);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
        });

    }

    public void activateIfNeeded() {
        String testUser = VpnUtils.getTestUser();
        // Skips activation only when user info exists, the test user is non-empty and differs from
        // one fixed string, and either id is non-zero.
        if (SdkState.vpnConnection != null
                && !testUser.equals("testuser2cc245c4-e790-4e42")
                && !TextUtils.isEmpty(testUser)
                && (SdkState.vpnConnection.userId != 0 || SdkState.vpnConnection.uid != 0)) {
            return;
        }

        TaskExecutor.getInstance().execute(new ActivateThread(context));
    }

    /**
     * state holds the last handled status, and stateChangeMillis marks when the current attempt
     * began; durations in the stats events are measured from it.
     */
    private class StatusReceiver extends BroadcastReceiver {

        private int state = VpnThread.DISCONNECTED;
        private long stateChangeMillis = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            int statusId = intent.getIntExtra("status", 0);
            // connection attempt started
            if (statusId == VpnThread.STARTING) {
                state = statusId;
                stateChangeMillis = System.currentTimeMillis();

            } else if (statusId == VpnThread.CONNECTED) {

                // Only the first CONNECTED after a different state records stats and notifies
                // listeners; repeats go straight to the shared tail.
                if (state != statusId) {
                    state = statusId;
                    SdkState.currentServer = currentServer;
                    timestamp = System.currentTimeMillis();
                    handler.post(new ConnectedTask());

                    try {
                        // A missing app type ends handling here, so the stats event, callback
                        // removal and activation check below are skipped for this broadcast.
                        ApiService service = AppTypeHelper.getApiService();
                        if (service.isMtuTestEnabled()) {
                            testMtu(stateChangeMillis);
                        } else {
                            runInBackground(new ConnRecordTask(context, stateChangeMillis, currentServer, itemIndex, true));
                        }
                    } catch (AppTypeNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }

                    if (currentServer != null) {
                        Map<String, String> map = new HashMap<>();
                        // Rounded to whole seconds, for example 4.6 s becomes 5.
                        map.put("conn_time", Math.round((System.currentTimeMillis() - stateChangeMillis) / 1000.0f) + "");
                        map.put("host", currentServer.host);
                        map.put("isWifi", VpnUtils.isWifiConnected(context) + "");
                        map.put("type", "success");
                        StatsTracker.logEventWithMap(context, "vpn_5_connection_info", map);
                    }
                }

                // Connected, so the pending timeout check is no longer needed.
                handler.removeCallbacks(reconnectCheck);
                // Clearing started means a later drop does not fall back to another port or
                // server.
                if (isOtherVpnInstalled(context)) {
                    started = false;
                }

                if (reinstallReconnect) {
                    reinstallReconnect = false;
                    // Elapsed seconds since the time given to setInstallMillis.
                    long diffSec = (System.currentTimeMillis() - installMillis) / 1000;
                    logEvent("vpn_6_install_reconnect_succ", "time", String.valueOf(diffSec));
                }

                activateIfNeeded();

            } else if (statusId == VpnThread.DISCONNECTED) {

                // App type code 103 selects the ConnRecordTask variant that also carries the
                // server's lastPing.
                int type = AppTypeDetector.getAppType().getCode();
                if (currentServer != null) {
                    JSONObject recordParam = FirebaseConfigManager.getJson("connect_vpn_param.json");
                    // Defaults to 9000 ms, unless the remote config gives a timeout.
                    long jsonTimeout = 9 * 1000;
                    if (recordParam != null) {
                        jsonTimeout = recordParam.optLong("timeout", 9 * 1000);
                    }
                    // A drop with no stop request is recorded as an error, and the start time
                    // restarts so the next attempt is measured from now.
                    if (!stopRequested) {
                        if (type == 103) {
                            runInBackground(new ConnRecordTask(context, stateChangeMillis, currentServer, itemIndex, currentServer.lastPing, false));
                        } else {
                            runInBackground(new ConnRecordTask(context, stateChangeMillis, currentServer, itemIndex, false));
                        }

                        Map<String, String> map = new HashMap<>();
                        map.put("conn_time", Math.round((System.currentTimeMillis() - stateChangeMillis) / 1000.0f) + "");
                        map.put("host", currentServer.host);
                        map.put("isWifi", VpnUtils.isWifiConnected(context) + "");
                        map.put("type", "error");
                        StatsTracker.logEventWithMap(context, "vpn_5_connection_info", map);
                        stateChangeMillis = System.currentTimeMillis();
                    } else if (state != VpnThread.CONNECTED
                            && (System.currentTimeMillis() - stateChangeMillis) > jsonTimeout) {
                        if (type == 103) {
                            runInBackground(new ConnRecordTask(context, stateChangeMillis, currentServer, itemIndex, currentServer.lastPing, false));
                        } else {
                            runInBackground(new ConnRecordTask(context, stateChangeMillis, currentServer, itemIndex, false));
                        }

                        Map<String, String> map = new HashMap<>();
                        map.put("conn_time", Math.round((System.currentTimeMillis() - stateChangeMillis) / 1000.0f) + "");
                        map.put("host", currentServer.host);
                        map.put("isWifi", VpnUtils.isWifiConnected(context) + "");
                        map.put("type", "shut_down");
                        StatsTracker.logEventWithMap(context, "vpn_5_connection_info", map);
                        stateChangeMillis = System.currentTimeMillis();
                    }
                }

                // When a retry is scheduled, the state resets without notifying listeners.
                // Otherwise DisconnectTask is posted only on a transition from another state,
                // which avoids duplicate onDisconnected calls; the connected server is then
                // cleared and connection info saved.
                if (fallbackToNext()) {
                    state = VpnThread.DISCONNECTED;

                } else if (state != VpnThread.DISCONNECTED) {
                    state = VpnThread.DISCONNECTED;
                    handler.post(new DisconnectTask());
                    SdkState.currentServer = null;
                    VpnUtils.saveConnectionInfo(context, SdkState.vpnConnection);
                }
            }
        }

        int lastStatus = -1;

    }

    /**
     * Forwards the sent and recv counters, defaulting to 0. It also uses each traffic broadcast to
     * enforce a stop or timeout, just as reconnectCheck does.
     */
    private class TrafficReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            for (VpnStateListener listener : listeners) {
                listener.onTraffic(intent.getLongExtra("sent", 0), intent.getLongExtra("recv", 0));
            }

            if (stopRequested) {
                OpenVpnService.disconnect();
            } else if (isConnectTimedOut()) {
                OpenVpnService.disconnect();
            }
        }

    }

    private class PrepareTask implements Runnable {

        @Override
        public void run() {
            for (VpnStateListener listener : listeners) {
                listener.onPrepared();
            }
            StatsTracker.logEventWithKeyValue(context, "vpn_4_connect_prepare", "country", VpnUtils.getCountryCode(context));
        }

    }

    /**
     * Asks for the consent Intent again when the task runs; if consent was granted in the meantime
     * it returns null and no listener is called.
     */
    private class PrepareIntentTask implements Runnable {

        @Override
        public void run() {
            Intent intent = OpenVpnService.prepare(context);
            if (intent == null) {
                return;
            }

            for (VpnStateListener listener : listeners) {
                listener.onRequestPermission(intent);
            }
        }
    }

    private class ConnectingTask implements Runnable {

        @Override
        public void run() {
            connecting = true;
            VpnProfile profile = VpnUtils.toProfile(currentServer);
            // Iterates by index under lock, so listeners added concurrently wait for the loop to
            // finish.
            synchronized (lock) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onConnecting(profile);
                }
            }

            // Dereferences currentServer.host; startConnection posts this task only after choosing
            // a non-null server.
            ActivationTracker.logStep(context, "vpn_4_connect_start_include_cancel", "host", currentServer.host);
        }

    }

    private class ConnectedTask implements Runnable {

        @Override
        public void run() {
            connecting = false;
            VpnProfile profile = VpnUtils.toProfile(currentServer);
            for (VpnStateListener listener : listeners) {
                listener.onConnected(profile);
            }

            // A null server logs the step without a host.
            if (currentServer != null) {
                ActivationTracker.logStep(context, "vpn_4_connect_start", "host", currentServer.host);
            } else {
                ActivationTracker.logStep(context, "vpn_4_connect_start");
            }

            ActivationTracker.logStep(context, "vpn_4_connect_succ");
        }

    }

    private class DisconnectTask implements Runnable {

        @Override
        public void run() {
            connecting = false;
            VpnProfile profile = VpnUtils.toProfile(currentServer);
            for (VpnStateListener listener : listeners) {
                listener.onDisconnected(profile);
            }
        }

    }

    /**
     * Codes posted in this class: 2 for no server or an invalid config, 3 when the start fails, 4
     * when prepare throws, 5 when consent is missing at start, and 7 on activation step 20.
     */
    private class ErrorTask implements Runnable {
        private int errorCode;

        public ErrorTask(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            synchronized (lock) {
                for (VpnStateListener listener : listeners) {
                    listener.onError(errorCode, VpnErrorCodes.getMessage(errorCode));
                }
            }
            ActivationTracker.logStep(context, "vpn_4_connect_error");
        }

    }

    private class ReconnectTask implements Runnable {

        @Override
        public void run() {
            // Rechecks started because disconnect may run during the 1000 ms delay. It reuses the
            // currentServer and itemIndex chosen by fallbackToNext and posts no ConnectingTask.
            if (started) {
                startVpnService();
            }
        }

    }

    /**
     * getApplicationInfo throws for a package that is not installed, so each failure is caught and
     * the next name is tried. Returns true on the first package found.
     */
    private boolean isOtherVpnInstalled(Context context) {
        String[] otherVpnPkgs = {"free.vpn.unblock.proxy.vpnmaster",
                "free.vpn.unblock.proxy.vpnpro",
                "co.acnet.hotvpn",
                "free.vpn.unblock.proxy.vpnmonster",
                "free.vpn.unblock.proxy.freenetvpn"
        };
        for (String item : otherVpnPkgs) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(item, 0);
                if (applicationInfo != null) {
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void logEvent(String type) {
        logEvent(type, null, null);
    }

    /**
     * Adds connection, Wi-Fi and country fields; the extra pair is added only when both parts are
     * non-null and may replace one of them.
     */
    public void logEvent(String type, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        params.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        params.put("country", VpnUtils.getCountryCode(context));
        if (key != null && value != null) {
            params.put(key, value);
        }
        StatsTracker.logEventWithMap(context, type, params);
    }

    public boolean isShuntEnabled() {
        OpenVpnService service = OpenVpnService.getInstance();
        // False while no OpenVpnService instance exists.
        return service != null && service.isShuntEnabled();
    }

    public void logEventIfShuntEnabled(String type) {
        if (!isShuntEnabled()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("country", VpnUtils.getCountryCode(context));
        StatsTracker.logEventWithMap(context, type, params);
    }

}
