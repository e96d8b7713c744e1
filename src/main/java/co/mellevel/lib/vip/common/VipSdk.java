/*
 * Initializes VIP preferences and logs analytics events tagged with the device country code.
 */
package co.mellevel.lib.vip.common;

import android.content.Context;

import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.VpnUtils;

import java.util.HashMap;
import java.util.Map;

public class VipSdk {
    public static void init(Context context, long exTime) {
        appContext = context.getApplicationContext();
        VipPreferences.init(context);
        // An exTime of zero or less marks the time as invalid. A positive value clears the flag
        // only if it was set, which avoids a needless write.
        if (exTime <= 0) {
            VipPreferences.getInstance().setTimeInvalid(true);
        } else if (VipPreferences.getInstance().isTimeInvalid()) {
            VipPreferences.getInstance().setTimeInvalid(false);
        }
    }

    private static Context appContext;

    /**
     * init must run first, because appContext stays null until then. The extra key and value are
     * added only when both are non-null.
     */
    public static void logEvent(String event, String keyArg, String valueArg) {
        Map<String, String> ext = new HashMap<>();
        ext.put("country", VpnUtils.getCountryCode(appContext));
        if (null != keyArg && null != valueArg) {
            ext.put(keyArg, valueArg);

        }
        StatsTracker.logEventWithMap(appContext, event, ext);
    }
}
