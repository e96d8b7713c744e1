package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.RespNotJsonException;
import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.net.ConnRecordTask;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.utils.ActionNames;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VpnCoreTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(StubServer.DEFAULT_PORT);
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        VpnTestSupport.reset();
    }

    @Test
    public void activatesLoadsPingsAndListsServers() throws Exception {
        VpnConnectManager manager = VpnTestSupport.startLibrary(app);

        // Activation: the account is kept across restarts, and the token it holds is accepted by the
        // next call (the membership request), which gives the user no membership yet.
        ConnectionInfo info = SdkState.vpnConnection;
        JSONObject user = server.getUser(info.userId);
        assertEquals(user.getString("token"), info.token);
        assertEquals(info.token, VpnUtils.loadUserInfo(app).token);
        assertTrue(PreferenceStore.getInstance().isActivated());
        assertNotNull(info.getMembership());
        assertFalse(SdkState.isConnected());

        // The list lands in three plans; the VIP and festival ones are shown but not pinged for a free user.
        List<VpnProfile> free = manager.getFreeProfiles(false);
        assertEquals(5, free.size());
        for (VpnProfile profile : free) {
            assertEquals(PlanType.FREE, profile.getPlanType());
            assertTrue(profile.getSignalLevel() > 0);
        }
        assertEquals(3, manager.getVipProfiles(false).size());
        assertEquals(2, manager.getExtProfiles(false).size());
        assertEquals(5, manager.getVipProfiles(true).size());
        assertEquals(8, manager.getFreeProfiles(true).size());
        assertEquals("Festival", PreferenceStore.getInstance().getExtTabName());

        // Pinged servers are ordered fastest first, and the result is reported.
        List<VpnServer> available = SdkState.availableServers;
        assertEquals(5, available.size());
        for (int i = 1; i < available.size(); i++) {
            assertTrue(available.get(i - 1).ping <= available.get(i).ping);
        }
        assertFalse(server.getProbes().isEmpty());
        VpnTestSupport.waitFor(() -> !server.getPingReports().isEmpty());
        assertEquals(5, server.getPingReports().get(0).getJSONArray("valid").length());

        // A profile is found by plan, country and area.
        VpnProfile tokyo = VpnConnectManager.findProfile("Japan", "Tokyo", PlanType.FREE);
        assertEquals("127.0.0.5", tokyo.getIp());
        assertNull(VpnConnectManager.findProfile("Japan", "Tokyo", PlanType.VIP));
    }

    @Test
    public void recordsConnectionResults() throws Exception {
        VpnTestSupport.startLibrary(app);
        VpnServer vpnServer = SdkState.availableServers.get(0);

        new ConnRecordTask(app, System.currentTimeMillis() - 1500, vpnServer, 0, true).run();
        new ConnRecordTask(app, System.currentTimeMillis() - 1500, vpnServer, 0, false).run();
        // A duration over a minute is not a real attempt: nothing is sent.
        new ConnRecordTask(app, System.currentTimeMillis() - 61000, vpnServer, 0, true).run();

        List<JSONObject> records = server.getConnRecords();
        assertEquals(2, records.size());
        assertEquals(vpnServer.host, records.get(0).getString("host"));
        assertEquals(SdkState.vpnConnection.token, records.get(0).getString("token"));
        assertTrue(records.get(0).getLong("conn_time") >= 1500);
        assertTrue(records.get(1).getLong("conn_time") <= -1500);
    }

    @Test
    public void apiAnswerThatIsNotJsonIsToldApart() throws Exception {
        VpnTestSupport.initLibraries(app);
        ApiUrlManager.loadUrls(app);
        try {
            ApiHttpClient.getInstance().get("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/ads/icon.png", null);
            fail("an image from the API host is no API answer");
        } catch (RespNotJsonException expected) {
            assertTrue(expected.getMessage().endsWith("/ads/icon.png"));
        }
    }

    @Test
    public void listenersMayLeaveWhileTheyAreCalled() {
        ActionNames.init(app);
        final List<String> calls = new ArrayList<>();
        VpnActivateReceiver.register(app, new VpnActivateReceiver.ActivatedListener() {
            public void onActivated(int step) {
                calls.add("activated " + step);
                VpnActivateReceiver.unregister(app, this);
            }
        });
        VpnNetworkChangedReceiver.register(app, new VpnNetworkChangedReceiver.NetworkChangedListener() {
            public void onNetworkChanged(Context context) {
                calls.add("network");
                VpnNetworkChangedReceiver.unregister(app, this);
            }
        });

        app.sendBroadcast(new Intent(ActionNames.getBroadcastAction()).putExtra("step", 104));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ActionNames.getBroadcastAction()).putExtra("step", 104));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[activated 104, network]", calls.toString());
    }
}
