/*
 * The rating state (show and try counts, the stars tapped, tap and show times) in one private
 * preferences file. Missing values read as 0.
 */
package co.mellevel.lib.rate.animation;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePrefs {
    private static final String PREFS_NAME = "rate_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
