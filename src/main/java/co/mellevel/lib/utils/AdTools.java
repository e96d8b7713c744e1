package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.cache.FirebaseConfigManager;

/**
 * Preloads the ad configuration (remote config, else the app's asset) in the background, so the
 * ad placements find it in memory.
 */
public class AdTools {
    private static AdTools instance;
    private final String configName;

    private AdTools(Context context) {
        String name = VpnUtils.getMetaString(context, "key_ad_config", null);
        configName = (name == null ? "vpn_proxy" : name) + ".json";
    }

    public static synchronized AdTools getInstance(Context context) {
        if (instance == null) {
            instance = new AdTools(context.getApplicationContext());
        }
        return instance;
    }

    public void start(boolean preload) {
        if (!preload) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FirebaseConfigManager.getJson(configName);
            }
        });
    }
}
