/*
 * Gives static typed access to a private preference file with the same name MasterPrefs uses, so a
 * key written here is visible there and the other way round. Missing keys read as 0 or false.
 */
package free.vpn.unblock.proxy.vpn.master.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    /**
     * Fetched through the Context on each call. Writes go through apply, so reads see them at once
     * and they reach disk later.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("master_sharepreference",
                Context.MODE_PRIVATE);

    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }


    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }


    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }
}
