package co.mellevel.lib.utils;

import android.content.Context;

/**
 * Broadcast actions of the VPN library, qualified with the app's package. Activation and server
 * list steps (101-104, 120, 121, 130) share one action.
 */
public class ActionNames {
    private static String prefix = "co.mellevel.lib";

    public static void init(Context context) {
        prefix = context.getPackageName();
    }

    public static String getStatusAction() {
        return prefix + ".vpn.STATUS";
    }

    public static String getTrafficAction() {
        return prefix + ".vpn.TRAFFIC";
    }

    public static String getBroadcastAction() {
        return prefix + ".vpn.STEP";
    }

    public static String getBinderAction() {
        return prefix + ".vpn.BIND";
    }
}
