/*
 * Gates ad loading on SDK state. init registers the ad config loader with the app's preference
 * file, but only while SdkState reports no connection. Every showAd overload funnels into one
 * method that builds and loads an AdLoader, and only if init succeeded and there is still no
 * connection.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.content.Context;

import co.mellevel.lib.ad.AdConfigLoader;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.utils.SdkState;

public class AdHelper {
    private static boolean initialized;

    /**
     * Checked on every show, so an earlier successful init stops allowing ads as soon as SdkState
     * reports connected.
     */
    private static boolean canShowAd() {
        return initialized && !SdkState.isConnected();
    }

    public static void init(Context context) {
        if (SdkState.isConnected()) {
            return;
        }

        AdConfigLoader.init(context, MasterPrefs.SP_NAME, MasterPrefs.KEY_FIRST_LAUNCH_TIME);
        initialized = true;
    }

    public static void showAd(Context context, String placement) {
        showAd(context, false, placement);
    }

    public static void showAd(Context context, String placement, String... ids) {
        showAd(context, false, placement, ids);
    }


    public static void showAd(Context context, boolean reload, String placement, String... ids) {
        if (!canShowAd()) return;
        AdLoader.Builder builder = new AdLoader.Builder(context);
        AdLoader adLoader = builder.setPlacement(placement)
                .setIncludeIds(ids)
                .setReload(reload).build();
        adLoader.load();
    }
}
