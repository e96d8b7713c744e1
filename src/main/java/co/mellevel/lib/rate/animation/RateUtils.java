/*
 * Helpers of the rating part: the new-user rule, the scene events (event name = prefix + scene),
 * opening the app's store page and the debug log.
 */
package co.mellevel.lib.rate.animation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.mellevel.lib.json.DebugLog;
import co.mellevel.lib.stats.StatsTracker;

import java.util.HashMap;

public class RateUtils {
    /** Four days, the library's span of a new user. */
    private static final long NEW_USER_MILLIS = 345600000L;

    /** New until four days after the rate dialog was first shown (new_show_millis). */
    public static boolean isNewUser(Context context) {
        long firstShow = RatePrefs.getLong(context, "new_show_millis");
        return firstShow == 0 || System.currentTimeMillis() - firstShow < NEW_USER_MILLIS;
    }

    public static void trackSceneEvent(Context context, String prefix, String scene) {
        StatsTracker.logEvent(context, prefix + scene);
    }

    public static void trackSceneEventWithParams(Context context, String prefix, String scene, HashMap<String, String> params) {
        StatsTracker.logEventWithMap(context, prefix + scene, params);
    }

    /** The store app's page of the package, else its web page. */
    public static void openStore(Context context, String packageName) {
        if (context == null) {
            return;
        }
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                if (isPackageInstalled(context, "com.android.vending")) {
                    intent.setPackage("com.android.vending");
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void log(String message) {
        DebugLog.log("RateManager", message);
    }
}
