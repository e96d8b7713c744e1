/*
 * Maps integer codes 1 to 7 to fixed names; getMessage returns "UNKNOWN" for any other code,
 * including 0 and negatives.
 */
package co.mellevel.lib;

import android.util.SparseArray;

public class VpnErrorCodes {
    /**
     * Filled only in the static block below and never changed after that.
     */
    private static SparseArray<String> messages = new SparseArray<>();

    static {
        messages.put(1, "VPN_TRAFFIC_OUT");
        messages.put(2, "VPN_SERVER_INVALID");
        messages.put(3, "VPN_CONFIG_INVALID");
        messages.put(4, "OS_INCOMPATIBLE");
        messages.put(5, "VPN_NOT_AUTH");
        messages.put(6, "VPN_NETWORK_INVALID");
        messages.put(7, "FAIL_TO_AUTHORIZE");
    }

    public static String getMessage(int code) {
        String message = messages.get(code);
        return message == null ? "UNKNOWN" : message;
    }

}
