/*
 * Holds the vipsdk.prefs preferences for the whole process. init must run before getInstance,
 * which returns null until then.
 */
package co.mellevel.lib.vip.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VIP SDK's own settings, kept across restarts.
 */
public class VipPreferences {
    private static VipPreferences instance;

    private final SharedPreferences prefs;

    private VipPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("vipsdk.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Later calls are ignored, so the first context's application context is the one kept.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new VipPreferences(context);
        }
    }

    public static VipPreferences getInstance() {
        return instance;
    }

    /** Set when the first launch time is unknown. */
    public void setTimeInvalid(boolean invalid) {
        // Written with apply, so it reaches disk asynchronously.
        prefs.edit().putBoolean("time_invalid", invalid).apply();
    }

    public boolean isTimeInvalid() {
        return prefs.getBoolean("time_invalid", false);
    }
}
