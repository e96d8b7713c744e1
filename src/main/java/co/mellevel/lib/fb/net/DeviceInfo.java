/*
 * Device and app facts for the feedback screens: manifest meta-data, whether an intent can be
 * handled, the debug block appended to a feedback e-mail, and hiding the soft keyboard.
 */
package co.mellevel.lib.fb.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import co.mellevel.lib.utils.VpnUtils;

public class DeviceInfo {

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The application's meta-data value of the key, "" when absent. */
    public static String getMetaData(Context context, String key) {
        return VpnUtils.getMetaString(context, key, "");
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static String buildDebugInfo(Context context, int userId) {
        return "User ID: " + userId
                + "\nApp: " + context.getPackageName() + " " + VpnUtils.getAppVersionName(context)
                + " (" + VpnUtils.getAppVersionCode(context) + ")"
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nCountry: " + VpnUtils.getCountryCode(context)
                + "\nNetwork: " + VpnUtils.getNetworkType(context);
    }
}
