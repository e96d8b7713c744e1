package co.mellevel.lib.utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.vip.common.VipSdk;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** An activated device on the loopback stub server, as the VIP jobs find it in the app. */
public final class VipTestEnv {

    /** Starts the stub server on a free port: other checkouts on this machine may hold the default one. */
    public static StubServer startServer() throws IOException {
        StubServer server = new StubServer(0);
        server.start();
        return server;
    }

    /**
     * Starts the VIP SDK as the app does, activates with the server as ActivateThread does
     * (activation, then the membership query), then makes the VPN manager.
     */
    public static ConnectionInfo activate(Application app, StubServer server) {
        List<String> api = Collections.singletonList("http://127.0.0.1:" + server.getPort() + "/abc");
        VipSdk.init(app, System.currentTimeMillis());
        AppTypeDetector.initialize(app);
        PreferenceStore.init(app);
        ApiUrlManager.setServers(api);
        ConnectionInfo info = VpnUtils.activate(app, ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.ACTIVATE));
        VpnUtils.requestRemain(app, info, ApiUrlManager.getUrl(ApiUrlManager.ApiEndpoint.REMAIN));
        VpnUtils.saveConnectionInfo(app, info);
        // Made while Android reports no network, so the manager starts no server refresh and pings of
        // its own: those threads would outlive the test. Loopback HTTP works all the same.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VpnConnectManager.getInstance(app); // the first one loads the manifest's URL: use this server's again
        ApiUrlManager.setServers(api);
        return info;
    }

    /** Clears the static state these tests leave, for the next test class: the library's, and the API URL. */
    public static void reset(Application app) {
        VpnTestSupport.reset();
        ApiUrlManager.setServers(Collections.singletonList(VpnUtils.getMetaString(app, "vpn_sdk_api", null)));
    }

    /** Runs the main looper (and lets background threads run) until done, for at most 10 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
