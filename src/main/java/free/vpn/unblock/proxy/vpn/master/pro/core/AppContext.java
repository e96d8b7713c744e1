/*
 * Sets up the application, but only in the app's main process: it stores itself as the static
 * instance and starts app-type detection. Analytics, Firebase, remote config, the VPN connection
 * manager, ads and the VIP SDK start only when the stored "agree_privacy" flag is set. It also
 * holds process-wide ad state that AppLifecycleTracker writes as activities pause and resume: a
 * resume-ad flag, the last pause time and an ad-blocked flag. In a secondary process onCreate
 * returns early, so getInstance stays null there.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.fb.net.DeviceInfo;
import co.mellevel.lib.helper.VpnNotificationHelper;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.vip.common.VipSdk;

import com.google.firebase.FirebaseApp;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdHelper;
import free.vpn.unblock.proxy.vpn.master.pro.helper.MasterPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class AppContext extends Application {
    /**
     * Assigned only in the main process in onCreate. Callers running in any other process get
     * null.
     */
    private static AppContext instance;
    private boolean resumeAdAllowed = true;
    /**
     * Wall-clock milliseconds of the last non-ad activity pause. 0 means no pause has been
     * recorded yet, and showReturnLoading then shows nothing.
     */
    private long lastPauseTime = 0;
    /**
     * Set on a non-ad activity pause and cleared on every activity resume by AppLifecycleTracker.
     * isAdAllowed returns its negation.
     */
    private boolean adBlocked = false;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once in every process of the app. Comparing the process name with the
        // package name keeps the setup below to the main process, so libraries are not initialised
        // again in a secondary process.
        String process = AppUtils.getProcessName(this, Process.myPid());
        if (!TextUtils.equals(process, this.getPackageName())) {
            return;
        }
        instance = this;

        AppTypeDetector.initialize(this);

        // Every service below depends on privacy consent. Without the flag, only app-type
        // detection has run.
        boolean agreePrivacy = PrefsUtils.getBoolean(this, "agree_privacy");
        if (agreePrivacy) {
            initServices();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before classes from secondary dex files are loaded,
        // because attachBaseContext runs before onCreate.
        MultiDex.install(this);
    }

    public boolean isResumeAdAllowed() {
        return resumeAdAllowed;
    }

    public void setResumeAdAllowed(boolean resumeAdAllowed) {
        this.resumeAdAllowed = resumeAdAllowed;
    }

    public void setLastPauseTime(long lastPauseTime) {
        this.lastPauseTime = lastPauseTime;
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    public void setAdBlocked(boolean adBlocked) {
        this.adBlocked = adBlocked;
    }

    public boolean isAdAllowed() {
        return !adBlocked;
    }

    public void initServices() {
        // register() keeps a static instance, so calling initServices again does not add a second
        // set of lifecycle callbacks.
        AppLifecycleTracker.register(this);
        initLibraries();
        // getInstance(this) creates the manager. The getExistingInstance calls below rely on it
        // already existing, so this line must stay first.
        VpnConnectManager.getInstance(this);
        VpnConnectManager.getExistingInstance().refreshServers();
        AdHelper.init(this);
        VipSdk.init(this, MasterPrefs.getInstance().getFirstLaunchTime());

        Intent addVpnIntent = new Intent(this, MainActivity.class);
        addVpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Builds a PendingIntent that opens MainActivity in a new task. The manager receives it as
        // its configure intent for the VPN.
        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.this, 0, addVpnIntent, 0);
        VpnConnectManager.getExistingInstance().setConfigureIntent(pendingIntent);
        VpnNotificationHelper.setActivityClass(MainActivity.class);
        VpnConnectManager.getExistingInstance().setProfileName(getString(R.string.app_name));
    }

    private void initLibraries() {
        // initialize statistical tool
        StatsTracker.initialize(this);
        // The Flurry key comes from manifest metadata named "FLURRY_API_KEY", not from code.
        StatsTracker.initFlurry(this, DeviceInfo.getMetaData(this, "FLURRY_API_KEY"));
        FirebaseApp.initializeApp(this);
        // Remote config is seeded with defaults from the default_online_config XML resource.
        FirebaseConfigManager.init(this, R.xml.default_online_config);
        RateManager.loadDefaultConfig();
    }
}
