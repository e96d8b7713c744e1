/*
 * Brings the VPN library up in a Robolectric test and clears its static state again. startLibrary
 * runs initLibraries, gets the VpnConnectManager singleton and asks for servers, then polls
 * through waitFor until connection, servers and profiles are in place. waitWithService polls the
 * same way while delivering each service start the app sends to one OpenVpnService controller.
 * That controller and the statics that reset clears live on across tests, so reset is needed
 * between them.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;

import com.google.firebase.FirebaseApp;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the VPN library as the app does, against the stub server; clears its static state. */
public class VpnTestSupport {
    /**
     * The detector is set up first. FirebaseApp must exist before FirebaseConfigManager loads
     * remote config defaults from R.xml.default_online_config.
     */
    public static void initLibraries(Application app) {
        AppTypeDetector.initialize(app);
        FirebaseApp.initializeApp(app);
        FirebaseConfigManager.init(app, R.xml.default_online_config);
    }

    /** Runs the main looper until the condition holds, or fails after 40 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed on entry. A condition that turns true only after 40 000 ms fails
        // the assertion on the next pass.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 200 ms so delayed posts run, then sleeps 50 ms
            // of real time for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Runs tasks still queued for the current moment after the condition holds, so the caller
        // sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One controller per test, created on the first service start seen and reused afterwards.
     * OpenVpnService is thus created once and receives onStartCommand for each intent.
     */
    private static ServiceController<OpenVpnService> service;

    /** Waits for the condition while acting as the system: service starts reach OpenVpnService. */
    public static void waitWithService(final Application app, final Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Takes at most one started-service intent per poll; several queued starts are
            // delivered over successive passes.
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                if (service == null) {
                    service = Robolectric.buildService(OpenVpnService.class, start).create();
                }
                // Every start is delivered with flags 0 and start id 1.
                service.withIntent(start).startCommand(0, 1);
            }
            return condition.call();
        });
    }

    /** VpnConnectManager as the app starts it, once activation and the pinged server list are done. */
    public static VpnConnectManager startLibrary(Application app) throws Exception {
        initLibraries(app);
        final VpnConnectManager manager = VpnConnectManager.getInstance(app);
        manager.refreshServers();
        // All terms must hold at once. The null check on getProfileList keeps isEmpty from being
        // called on null.
        waitFor(() -> SdkState.vpnConnection != null && SdkState.hasServers() && !ServerListThread.isRunning()
                && manager.isConfigValid() && manager.getProfileList() != null && !manager.getProfileList().isEmpty());
        return manager;
    }

    /** Statics outlive a test in Robolectric's sandbox: the next test starts from a new app. */
    public static void reset() {
        service = null;
        // Clears singletons and listener lists by reflection, so getInstance and the receivers
        // build fresh ones for the next test's application.
        ReflectionHelpers.setStaticField(VpnConnectManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        ReflectionHelpers.setStaticField(VpnActivateReceiver.class, "listeners", null);
        ReflectionHelpers.setStaticField(VpnNetworkChangedReceiver.class, "listeners", null);
        ReflectionHelpers.setStaticField(OpenVpnService.class, "instance", null);
        ReflectionHelpers.setStaticField(OpenVpnService.class, "connected", false);
        SdkState.vpnConnection = null;
        SdkState.currentServer = null;
        // The server lists become new empty lists rather than null; visibleServers keeps its
        // copy-on-write type.
        SdkState.serverList = new ArrayList<>();
        SdkState.availableServers = new ArrayList<>();
        SdkState.visibleServers = new CopyOnWriteArrayList<>();
    }
}
