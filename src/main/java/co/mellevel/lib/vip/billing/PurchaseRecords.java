/*
 * Keeps one boolean per state and token in the purchase.records preferences, under the state
 * prefix plus the token, such as verifying_abc. Clearing removes the key instead of writing false,
 * so a cleared state and one never set both read false.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What has been done with each purchase token (processed by the server, being verified, being
 * consumed), kept across restarts so that a purchase is not verified again.
 */
public class PurchaseRecords {
    /**
     * The prefixes keep the three states of one token under separate keys.
     */
    private static final String PROCESSED = "processed_";
    private static final String VERIFYING = "verifying_";
    private static final String CONSUMING = "consuming_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("purchase.records", Context.MODE_PRIVATE);
    }

    private static boolean has(Context context, String state, String token) {
        return prefs(context).getBoolean(state + token, false);
    }

    private static void set(Context context, String state, String token, boolean on) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (on) {
            editor.putBoolean(state + token, true);
        } else {
            editor.remove(state + token);
        }
        // apply returns before the write reaches disk, but later reads in this process already see
        // the new value.
        editor.apply();
    }

    public static boolean isProcessed(Context context, String token) {
        return has(context, PROCESSED, token);
    }

    public static void markProcessed(Context context, String token) {
        set(context, PROCESSED, token, true);
    }

    public static void removeProcessed(Context context, String token) {
        set(context, PROCESSED, token, false);
    }

    public static boolean isVerifying(Context context, String token) {
        return has(context, VERIFYING, token);
    }

    public static void markVerifying(Context context, String token) {
        set(context, VERIFYING, token, true);
    }

    public static void clearVerifying(Context context, String token) {
        set(context, VERIFYING, token, false);
    }

    public static void markConsuming(Context context, String token) {
        set(context, CONSUMING, token, true);
    }

    public static void clearConsuming(Context context, String token) {
        set(context, CONSUMING, token, false);
    }
}
