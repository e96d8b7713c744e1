package co.mellevel.lib.utils;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.helper.ApiService;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * API URL 管理器
 * 负责管理 Server URL 和 Backup URL 列表，管理 API 端点路径
 */
public class ApiUrlManager {
    
    // API 端点枚举
    public enum ApiEndpoint {
        ACTIVATE,
        SERVER_LIST,        // /query/servers_list_sdk/
        REMAIN,
        CONN_RECORD,
        SERVER_PING,
        INVITEE_BONUS,     // /service/invitee_bonus/
        INVITER_BONUS,     // /service/inviter_bonus/
        SERVERS_LIST_OPT

    }

    private static Random random = new Random(System.currentTimeMillis());
    private static List<String> serverUrls = new ArrayList<>();
    private static List<String> backupUrls = new ArrayList<>();
    private static int serverIndex = -1;
    private static int backupIndex = -1;

    /**
     * 构建完整的 URL
     * 
     * @param baseUrl 基础 URL
     * @param endpoint API 端点枚举
     * @return 完整的 URL
     */
    private static String buildUrl(String baseUrl, ApiEndpoint endpoint) {
        ApiService api = null;
        try {
            api = AppTypeHelper.getApiService();
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        assert api != null;

        switch (endpoint) {
            case ACTIVATE:
                return baseUrl + api.getActivatePath();
            case SERVER_LIST:
                return baseUrl + "/query/servers_list_sdk/";
            case REMAIN:
                return baseUrl + api.getRemainsPath();
            case CONN_RECORD:
                return baseUrl + api.getConnRecordPath();
            case SERVER_PING:
                return baseUrl + api.getPingPath();
            case INVITEE_BONUS:
                return baseUrl + "/service/invitee_bonus/";
            case INVITER_BONUS:
                return baseUrl + "/service/inviter_bonus/";
            case SERVERS_LIST_OPT:
                return baseUrl + api.getServersListPath();
            default:
                return baseUrl;
        }
    }

    /**
     * 获取完整的 API URL（从 Server 列表随机选择）
     * 
     * @param endpoint API 端点枚举
     * @return 完整的 URL
     */
    public static synchronized String getUrl(ApiEndpoint endpoint) {
        String baseUrl = randomServerUrl();
        return buildUrl(baseUrl, endpoint);
    }

    /**
     * 获取完整的 API URL（从 Backup 列表随机选择）
     * 
     * @param endpoint API 端点枚举
     * @return 完整的 URL
     */
    public static synchronized String getBackupUrl(ApiEndpoint endpoint) {
        String baseUrl = randomBackupUrl();
        return buildUrl(baseUrl, endpoint);
    }

    /**
     * 加载 Server URL 和 Backup URL
     * 
     * @param c Context
     */
    public static synchronized void loadUrls(Context c) {
        String url1 = VpnUtils.getMetaString(c, "vpn_sdk_api", "https://sdk.vpn-service.example/abc");
        String url2 = VpnUtils.getMetaString(c, "vpn_sdk_api2", null);
        String vip = VpnUtils.getMetaString(c, "vpn_sdk_vip", null);

        // add default url
        addServer(url1);
        addServer(url2);

        addBackupServer(vip);
    }

    /**
     * 获取当前选中的 Server URL
     * 
     * @return 当前 Server URL
     */
    public static synchronized String getServerUrl() {
        if (serverIndex == -1 || serverUrls.size() == 0) {
            if (serverUrls.size() == 0)
                return "https://sdk.vpn-service.example/abc";

            Random r = new Random(System.currentTimeMillis());
            serverIndex = Math.abs(r.nextInt()) % serverUrls.size();
        }
        return serverUrls.get(serverIndex);
    }

    /**
     * 设置 Server URL 列表
     * 
     * @param lst Server URL 列表
     */
    static synchronized void setServers(List<String> lst) {
        if (lst != null && lst.size() > 0) {
            if (lst.size() != serverUrls.size()) {
                serverIndex = -1;
            }
            serverUrls.clear();
            serverUrls.addAll(lst);
        }
    }

    /**
     * 设置 Backup URL 列表
     * 
     * @param lst Backup URL 列表
     */
    public static synchronized void setBackupServers(List<String> lst) {
        if (lst != null && lst.size() > 0) {
            if (lst.size() != backupUrls.size()) {
                backupIndex = -1;
            }
            backupUrls.clear();
            backupUrls.addAll(lst);
        }
    }

    /**
     * 随机选择一个 Server URL
     * 
     * @return Server URL
     */
    public static String randomServerUrl() {
        if (serverIndex == -1 || serverUrls.size() == 0) {
            if (serverUrls.size() == 0)
                return "https://sdk.vpn-service.example/abc";

            serverIndex = Math.abs(random.nextInt()) % serverUrls.size();
        }
        return serverUrls.get(serverIndex);
    }

    /**
     * 随机选择一个 Backup URL
     * 
     * @return Backup URL
     */
    public static String randomBackupUrl() {
        if (backupIndex == -1 || backupUrls.size() == 0) {
            if (backupUrls.size() == 0)
                return getServerUrl();

            backupIndex = Math.abs(random.nextInt()) % backupUrls.size();
        }
        return backupUrls.get(backupIndex);
    }

    /**
     * 添加 Server URL
     * 
     * @param url Server URL
     */
    private static synchronized void addServer(String url) {
        if (!TextUtils.isEmpty(url) && !serverUrls.contains(url)) {
            serverIndex = -1;
            serverUrls.add(0, url);
        }
    }

    /**
     * 添加 Backup URL
     * 
     * @param url Backup URL
     */
    private static synchronized void addBackupServer(String url) {
        if (!TextUtils.isEmpty(url) && !backupUrls.contains(url)) {
            backupIndex = -1;
            backupUrls.add(0, url);
        }
    }

    /**
     * 切换到下一个 Server URL，到末尾后回到第一个
     * 
     * @return 始终返回 true
     */
    public static synchronized boolean switchToNextServer() {
        serverIndex++;
        if (serverIndex < serverUrls.size()) {
            return true;
        }

        serverIndex = 0;
        return true;
    }

    /**
     * 切换到下一个 Backup URL，到末尾后回到第一个；没有 Backup URL 时切换 Server URL
     * 
     * @return 始终返回 true
     */
    public static synchronized boolean switchToNextBackup() {
        if (backupUrls.size() == 0) {
            return switchToNextServer();
        }
        backupIndex++;
        if (backupIndex < backupUrls.size()) {
            return true;
        }

        backupIndex = 0;
        return true;
    }

    /**
     * 获取 Backup URL 数量
     * 
     * @return Backup URL 数量
     */
    public static int getBackupCount() {
        return backupUrls.size();
    }

    /**
     * 获取 Server URL 数量
     * 
     * @return Server URL 数量
     */
    public static int getServerCount() {
        return serverUrls.size();
    }
}
