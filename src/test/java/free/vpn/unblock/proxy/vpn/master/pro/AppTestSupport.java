package free.vpn.unblock.proxy.vpn.master.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.ad.AdConfigLoader;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppLifecycleTracker;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.helper.MasterPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The app started as a person who agreed to the policy finds it, against the stub server. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * The API stand-in on a free port (another checkout's tests may hold the default one): the
     * manifest's vpn_sdk_api names it for this test.
     */
    public static StubServer startServer(Application app) throws IOException {
        StubServer server = new StubServer(0);
        server.start();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("vpn_sdk_api", "http://127.0.0.1:" + server.getPort() + "/abc");
        ReflectionHelpers.setStaticField(ApiUrlManager.class, "serverUrls", new ArrayList<String>());
        ReflectionHelpers.setStaticField(ApiUrlManager.class, "serverIndex", -1);
        return server;
    }

    /** Agrees and starts the services as AgreePrivacyActivity does; waits for activation and the servers. */
    public static VpnConnectManager startApp(AppContext app) throws Exception {
        PrefsUtils.putBoolean(app, "agree_privacy", true);
        app.initServices();
        VpnConnectManager manager = VpnConnectManager.getExistingInstance();
        VpnTestSupport.waitFor(() -> SdkState.vpnConnection != null && SdkState.hasServers() && !ServerListThread.isRunning()
                && manager.isConfigValid() && manager.getProfileList() != null && !manager.getProfileList().isEmpty());
        return manager;
    }

    /** Statics outlive a test in Robolectric's sandbox: the next test starts from a new app. */
    public static void reset() {
        // The library's threads finish first: they use what is cleared below.
        long end = System.currentTimeMillis() + 10000;
        while ((ReflectionHelpers.<Boolean>getStaticField(ActivateThread.class, "activating") || ServerListThread.isRunning())
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        VpnTestSupport.reset();
        AdLoader.clearAds(); // units made with this test's app; the next showAd builds them anew
        ReflectionHelpers.setStaticField(AdLoader.class, "adGroups", null);
        ReflectionHelpers.setStaticField(AdConfigLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(BillingAgent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MasterPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(AppLifecycleTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(StatsTracker.class, "resumed", false);
        AppSession.serverFlag = "";
        AppSession.serverCountry = "";
        AppSession.serverArea = "";
        AppSession.optimalPlan = "";
        AppSession.selectedServer = null;
        AppSession.isVip = false;
        AppSession.trialTab = PlanType.VIP;
    }
}
