/*
 * Wraps one private SharedPreferences file behind a lazily created singleton with typed getters
 * and setters for launch, connection, failure and guide values. The file name and first-launch key
 * are public so other code can share the file. AdHelper passes both to the ad config loader, and
 * PrefsUtils opens a file with the same literal name.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;
import android.content.SharedPreferences;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;

public class MasterPrefs {
    private SharedPreferences prefs;
    private static MasterPrefs instance;

    /**
     * 利用 shared preference 做数据缓存
     */
    public static final String SP_NAME = "master_sharepreference";

    /**
     * 启动次数
     */
    public static final String KEY_LAUNCH_COUNT = "launch_count";

    /**
     * 首次启动时间
     */
    public static final String KEY_FIRST_LAUNCH_TIME = "key_first_launch_time";

    /**
     * 连接成功次数
     */
    private final String connectedSuccCount = "connected_succ_count";

    /**
     * 是否已展示 VIP 引导
     */
    private final String shownVipGuide = "shown_vip_guide";

    /**
     * 连接失败次数
     */
    private final String failedTimes = "failed_times";

    /**
     * Reads AppContext.getInstance(), so that context must exist before the first getInstance
     * call.
     */
    private MasterPrefs() {
        prefs = AppContext.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static MasterPrefs getInstance() {
        // Double-checked creation: the unlocked check skips the lock once the instance is built,
        // and the inner check stops two threads that both saw null from making two instances.
        if (instance == null) {
            synchronized (MasterPrefs.class) {
                if (instance == null)
                    instance = new MasterPrefs();
            }
        }
        return instance;
    }

    private boolean readBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private void writeBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a write sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    private void writeInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private int readInt(String key) {
        return prefs.getInt(key, 0);
    }

    private int readIntOrDefault(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private long readLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Returns 0 when the key was never written; no method in this class writes it.
     */
    public long getFirstLaunchTime() {
        return readLong(KEY_FIRST_LAUNCH_TIME, 0);
    }

    public int getLaunchCount() {
        return readIntOrDefault(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        writeInt(KEY_LAUNCH_COUNT, count);
    }

    public void setConnectedSuccCount(int count) {
        writeInt(connectedSuccCount, count);
    }

    public int getConnectedSuccCount() {
        return readInt(connectedSuccCount);
    }

    public void setShownVipGuide(boolean shown) {
        writeBoolean(shownVipGuide, shown);
    }

    public boolean isShownVipGuide() {
        return readBoolean(shownVipGuide);
    }

    public void setFailedTimes(int times) {
        writeInt(failedTimes, times);
    }

    public int getFailedTimes() {
        return readIntOrDefault(failedTimes, 0);
    }


}
