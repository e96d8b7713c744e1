/*
 * Wraps one private SharedPreferences file as a lazily created singleton, with typed getters and
 * setters for SDK settings such as ping times, VPN credentials, activation and notification flags.
 * init must be called with a Context before the first getInstance, because the constructor reads
 * the stored application context; calling getInstance first would throw a NullPointerException.
 * Writes go through apply, so they return before the data reaches disk.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 首选项存储管理
 * 统一管理所有 SharedPreferences 操作，提供类型安全的访问接口
 */
public class PreferenceStore {
    /**
     * Holds the application context rather than the caller's context, and is set only by init.
     */
    private static Context appContext;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile PreferenceStore instance;
    
    // SharedPreferences 名称
    private final String prefName = "vpn_share_preference";
    
    // Key 常量
    private final String keyPingServerTime = "key_ping_server_time";
    private final String keyPartPingServerTime = "key_part_ping_server_time";
    private final String keyVpnAccount = "vpn_account";
    private final String keyVpnPassword = "vpn_password";
    private final String keyServerFailedTime = "server_failed_time";
    private final String keyGoogleAccount = "google_acount";
    private final String keyCacheServerVersionCode = "cache_server_version_code";
    private final String keyIsRescue = "is_rescue";
    private final String keyActivatePostInfo = "activate_post_info";
    private final String keyUpdateUserInfoTime = "update_user_info_time";
    private final String keyNotificationStatus = "notification_status";
    private final String keyIsActivated = "key_is_activated";
    private final String keyExtTabName = "key_ext_tab_name";
    
    private SharedPreferences prefs = null;
    
    private PreferenceStore() {
        prefs = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
    
    /**
     * Later calls replace the stored context, but an instance that was already built keeps the
     * SharedPreferences it opened.
     */
    public static void init(Context c) {
        appContext = c.getApplicationContext();
    }
    
    /**
     * The outer null check avoids locking once the instance exists; the inner check, inside the
     * lock, stops two threads from each building an instance.
     */
    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }
        return instance;
    }
    
    // ==================== 通用存取方法 ====================
    
    private void putBoolean(String key, boolean value) {
        // apply writes to disk asynchronously and reports no error, but a getter called right
        // after still sees the new value because the in-memory map is updated at once.
        prefs.edit().putBoolean(key, value).apply();
    }
    
    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
    
    private boolean getBooleanOr(String key, boolean val) {
        return prefs.getBoolean(key, val);
    }
    
    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
    
    private String getString(String key) {
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }
    
    private String getStringOr(String key, String defVal) {
        return prefs.getString(key, defVal);
    }
    
    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
    
    private int getIntOr(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
    
    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
    
    private long getLong(String key) {
        // A missing long key reads as -1, so the time getters return -1 for a time that was never
        // stored.
        return prefs.getLong(key, -1L);
    }
    
    // ==================== 业务相关方法 ====================
    
    /** ping server 的时间 */
    public void setPingServerTime(long value) {
        putLong(keyPingServerTime, value);
    }
    
    public long getPingServerTime() {
        return getLong(keyPingServerTime);
    }
    
    public void setPartPingServerTime(long value) {
        putLong(keyPartPingServerTime, value);
    }
    
    public long getPartPingServerTime() {
        return getLong(keyPartPingServerTime);
    }
    
    public void setVpnAccount(String account) {
        putString(keyVpnAccount, account);
    }
    
    public String getVpnAccount() {
        return getString(keyVpnAccount);
    }
    
    public String getVpnAccountOr(String defVal) {
        return getStringOr(keyVpnAccount, defVal);
    }
    
    public void setVpnPassword(String password) {
        putString(keyVpnPassword, password);
    }
    
    public String getVpnPassword() {
        return getString(keyVpnPassword);
    }
    
    public String getVpnPasswordOr(String defVal) {
        return getStringOr(keyVpnPassword, defVal);
    }
    
    public void setCacheServerVersionCode(int code) {
        putInt(keyCacheServerVersionCode, code);
    }
    
    public int getCacheServerVersionCode() {
        // Defaults to 0 when no version code has been cached.
        return getIntOr(keyCacheServerVersionCode, 0);
    }
    
    public void setRescue(boolean rescue) {
        putBoolean(keyIsRescue, rescue);
    }
    
    public void setUpdateUserInfoTime(long value) {
        putLong(keyUpdateUserInfoTime, value);
    }
    
    public long getUpdateUserInfoTime() {
        return getLong(keyUpdateUserInfoTime);
    }
    
    public void setNotificationStatus(boolean value) {
        putBoolean(keyNotificationStatus, value);
    }
    
    /**
     * The caller supplies the value returned when no status has been stored.
     */
    public boolean getNotificationStatus(boolean def) {
        return getBooleanOr(keyNotificationStatus, def);
    }
    
    public boolean isActivated() {
        // A missing value reads as false, so a fresh install counts as not activated.
        return getBoolean(keyIsActivated);
    }
    
    public void setActivated(boolean activated) {
        putBoolean(keyIsActivated, activated);
    }
    
    public String getExtTabName() {
        return getString(keyExtTabName);
    }
    
    public void setExtTabName(String extTabName) {
        putString(keyExtTabName, extTabName);
    }
}
