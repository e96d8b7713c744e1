package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.model.PlainVpnConfig;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubengine.StubOpenVpn;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    private StubServer server;
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final VpnStateListener listener = new VpnStateListener() {
        public void onPrepared() {
        }

        public void onRequestPermission(Intent intent) {
            events.add("permission");
        }

        public void onConnecting(VpnProfile profile) {
            events.add("connecting " + profile.getIp());
        }

        public void onConnected(VpnProfile profile) {
            events.add("connected " + profile.getIp());
        }

        public void onDisconnected(VpnProfile profile) {
            events.add("disconnected");
        }

        public boolean onSwitchServer(VpnProfile profile) {
            events.add("switch server " + profile.getIp());
            return true;
        }

        public boolean onSwitchPort(int port, String protocol) {
            events.add("switch port " + port + "/" + protocol);
            return true;
        }

        public void onTraffic(long down, long up) {
        }

        public void onError(int what, String error) {
            events.add("error " + what);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StubServer(StubServer.DEFAULT_PORT);
        server.start();
        app = RuntimeEnvironment.getApplication();
        String classes = new File("target/classes").getAbsolutePath();
        StubOpenVpn.install(app.getFilesDir().getParentFile(), classes);
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() throws Exception {
        OpenVpnService.disconnect();
        server.stop();
        VpnTestSupport.reset();
    }

    @Test
    public void connectsShowsTrafficAndDisconnects() throws Exception {
        VpnConnectManager manager = VpnTestSupport.startLibrary(app);
        manager.addListener(listener);
        VpnProfile profile = manager.getFreeProfiles(false).get(0);

        manager.connect(profile);
        VpnTestSupport.waitWithService(app, () -> events.contains("connected " + profile.getIp()));

        assertTrue(manager.isVpnRunning());
        assertEquals(8, OpenVpnService.getStatus());
        assertEquals("connecting " + profile.getIp(), events.get(0));
        assertEquals(profile.getIp(), SdkState.currentServer.host);
        // The attempt is recorded on the API server with its time.
        VpnTestSupport.waitFor(() -> !server.getConnRecords().isEmpty());
        assertEquals(profile.getIp(), server.getConnRecords().get(0).getString("host"));

        // The notification shows the state, then the traffic line from the engine's byte counts.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        VpnTestSupport.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(1000);
            return n != null && String.valueOf(shadowOf(n).getContentText()).startsWith("↓");
        });
        assertEquals("Connected", String.valueOf(shadowOf(shadowOf(nm).getNotification(1000)).getContentTitle()));

        manager.disconnect();
        VpnTestSupport.waitFor(() -> events.contains("disconnected"));
        assertFalse(manager.isVpnRunning());
        assertEquals(0, OpenVpnService.getStatus());
    }

    @Test
    public void unreachablePortFallsBackToTheNextPort() throws Exception {
        VpnConnectManager manager = VpnTestSupport.startLibrary(app);
        manager.addListener(listener);
        VpnServer first = SdkState.availableServers.get(0);
        int nextPort = first.getSubServers().get(0).port;
        // A port where nothing answers comes first.
        first.getSubServers().add(0, new PlainVpnConfig(first.host, "udp", 9));

        manager.connect(VpnUtils.toProfile(first));
        VpnTestSupport.waitWithService(app, () -> events.contains("connected " + first.host));

        assertTrue(events.contains("switch port " + nextPort + "/" + first.getSubServers().get(1).protocol));
        assertFalse(events.contains("disconnected"));
        assertTrue(manager.isVpnRunning());
    }
}
