package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VPN library's own settings: server MTU values and the version the server list was saved for.
 */
public class Prefs {
    private static final String NAME = "vpn_sdk_prefs";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int def) {
        return get(context).getInt(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return get(context).getLong(key, def);
    }

    /** The value, or "" when it is not set. */
    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
