package co.mellevel.lib.json;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Debug logging of the library, on when the tag "VpnSdk" is loggable at DEBUG
 * (adb shell setprop log.tag.VpnSdk DEBUG).
 */
public class DebugLog {
    private static final boolean enabled = Log.isLoggable("VpnSdk", Log.DEBUG);

    public static boolean isEnabled() {
        return enabled;
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void print(Throwable e) {
        if (enabled) {
            e.printStackTrace();
        }
    }

    /** Reports the exception to the crash service as well. */
    public static void logException(Throwable e) {
        print(e);
        Crashlytics.logException(e);
    }
}
