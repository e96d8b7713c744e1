/*
 * Holds the SDK's shared runtime state in public static fields. These cover the current connection
 * and server, several server lists, per-region profile maps keyed by string, a set of blocked
 * server strings and an interception flag. The class adds no synchronization of its own;
 * visibleServers is the only concurrent list, and it can be iterated while another thread changes
 * it.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.VpnServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK 全局状态管理
 * 集中管理所有静态状态变量
 */
public class SdkState {
    public static ConnectionInfo vpnConnection;
    public static VpnServer currentServer;
    
    // 服务器列表相关
    public static List<VpnServer> serverList = new ArrayList<>();
    public static CopyOnWriteArrayList<VpnServer> visibleServers = new CopyOnWriteArrayList<>();
    public static List<VpnServer> availableServers = new ArrayList<>();
    public static Set<String> countryCodes = new HashSet<>();
    
    // 按国家和地区分组的服务器
    public static Map<String, List<VpnProfile>> freeAreaProfiles = new HashMap<>();
    public static Map<String, List<VpnProfile>> vipAreaProfiles = new HashMap<>();
    public static Map<String, List<VpnProfile>> extAreaProfiles = new HashMap<>();
    
    public static HashSet<String> blockedServers = new HashSet<>();
    
    public static boolean apiIntercepted = false;
    
    public static boolean isConnected() {
        return vpnConnection != null && vpnConnection.checkRecord();
    }
    
    /**
     * 检查是否有可用服务器
     */
    public static boolean hasServers() {
        return availableServers != null && availableServers.size() > 0;
    }
    
    public static boolean isSessionActive() {
        // A userId of 0 counts as no active session even when a connection object exists.
        return vpnConnection != null && vpnConnection.userId != 0;
    }
}
