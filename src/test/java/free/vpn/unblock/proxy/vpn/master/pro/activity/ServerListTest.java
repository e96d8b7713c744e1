/*
 * Covers the server list screen: its tabs, rows, the optimal-location entry, pull-to-refresh and
 * the VIP trial, then the trip back to the main screen. setUp boots the app against a stub server,
 * installs a stub OpenVPN engine so a connection can actually come up, pre-grants VPN permission
 * and sets the VIP guide flag to shown. tearDown disconnects before stopping the server and
 * resetting state. Helpers switch the pager to a tab and return that page's fragment view, fetch
 * rows by adapter position, and tell VIP rows apart from free ones by their signal icon. The first
 * test goes from main screen to list and back and checks that the pick is connected; the second
 * uses the speed-style rows.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.net.ServerListThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.unblock.proxy.vpn.master.pro.AppTestSupport;
import free.vpn.unblock.proxy.vpn.master.pro.adapter.ServerPagerAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.helper.MasterPrefs;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubengine.StubOpenVpn;
import stubserver.StubServer;

/** Choosing a server: tabs, rows, the optimal-location entry, refresh, trial; back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private AppContext app;
    private StubServer server;
    private VpnConnectManager manager;

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer(app);
        // The engine goes under the parent of the files directory, the app's data directory;
        // target/classes is made absolute against the directory the tests run in.
        StubOpenVpn.install(app.getFilesDir().getParentFile(), new File("target/classes").getAbsolutePath());
        ShadowVpnService.setPrepareResult(null);
        // The returned manager is kept for its profile list and its running state.
        manager = AppTestSupport.startApp(app);
        MasterPrefs.getInstance().setShownVipGuide(true);
    }

    @After
    public void tearDown() {
        // Ends any connection a test left up before the server it talks to is stopped.
        OpenVpnService.disconnect();
        server.stop();
        AppTestSupport.reset();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ServerListActivity open(Intent intent) {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, intent).setup().get();
        // Lets work posted during the activity's setup run before the test reads its views.
        idle(100);
        return list;
    }

    /** Shows the tab at index and gives its page. */
    private View tab(ServerListActivity list, int index) {
        ViewPager pager = list.findViewById(R.id.view_pager);
        // The idle lets the pager attach the selected fragment before its view is read.
        pager.setCurrentItem(index);
        idle(100);
        return ((ServerPagerAdapter) pager.getAdapter()).getFragment(index).getView();
    }

    private View row(View page, int position) {
        RecyclerView rv = page.findViewById(R.id.rv_server);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // asking for an off-screen row throws here.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int signalIcon(View row) {
        // Index 0 is the left compound drawable; the resource it was created from identifies the
        // icon.
        return shadowOf(((TextView) row.findViewById(R.id.signal_iv)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** The first server row (after the optimal location) that is, or is not, a VIP one. */
    private int rowOf(View page, boolean vip) {
        RecyclerView rv = page.findViewById(R.id.rv_server);
        // Starts at 1 to skip the optimal-location row; for example, if rows 1 and 2 show the
        // turbo icon and row 3 does not, rowOf(page, true) is 1 and rowOf(page, false) is 3.
        for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(page, i);
            boolean turbo = signalIcon(row) == R.drawable.ic_server_signal_turbo;
            if (turbo == vip) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    @Test
    public void tabsRowsAndAPickedServerThatTheMainScreenConnects() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.removeSplash();
        main.hideSplash();
        ShadowChoreographer.setPaused(true); // the connecting progress runs with the clock, as on a device
        main.findViewById(R.id.server_location_tv).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The main screen asks for the pick with request code 101; the result is later delivered
        // against this same intent.
        assertEquals(101, request.requestCode);
        ServerListActivity list = open(request.intent);

        TabLayout tabs = list.findViewById(R.id.layout_tab);
        // Three tabs, in this order: a titled event tab, the fast tab and the free-server tab.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Festival", tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.main_fast), tabs.getTabAt(1).getText().toString());
        assertEquals(app.getString(R.string.network_free_server), tabs.getTabAt(2).getText().toString());

        // The free tab: the optimal location first, then VIP servers (locked for a free user) and free ones.
        View page = tab(list, 2);
        View optimal = row(page, 0);
        assertEquals(app.getString(R.string.optimal_location), text(optimal, R.id.country_tv));
        assertEquals(R.drawable.ic_server_signal_best, signalIcon(optimal));
        // For a free user a VIP row opens the subscription screen and leaves the list open.
        row(page, rowOf(page, true)).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(list.isFinishing());

        View free = row(page, rowOf(page, false));
        String country = text(free, R.id.country_tv);
        // A free row finishes the list with RESULT_OK and the chosen VpnProfile under
        // "select_node", whose country matches the row's text.
        free.performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        VpnProfile picked = (VpnProfile) shadowOf(list).getResultIntent().getSerializableExtra("select_node");
        assertEquals(country, picked.getCountry());

        // Back on the main screen the pick is shown and connected.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(country, ((TextView) main.findViewById(R.id.server_location_tv)).getText().toString());
        // Waits until the manager reports the VPN running, then checks the live connection's host
        // is the picked server's IP.
        VpnTestSupport.waitWithService(app, manager::isVpnRunning);
        assertEquals(picked.getIp(), SdkState.currentServer.host);
    }

    @Test
    public void speedRowsOptimalLocationRefreshAndTryVipFree() throws Exception {
        // The remote-config default is set before the list opens, so the list is built with the
        // speed-style rows turned on.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("vip_optimize_config",
                "{\"server_ui_b\":{\"enable\":[\"ALL\"],\"disable\":[]}}"));
        ServerListActivity list = open(new Intent(app, ServerListActivity.class));
        View page = tab(list, 2);
        // Speed rows name the speed instead of showing signal bars.
        RecyclerView rv = page.findViewById(R.id.rv_server);
        // Indexed by adapter position; slot 0 and any position past the first row without a view
        // holder stay null, which the contains checks tolerate.
        String[] speeds = new String[rv.getAdapter().getItemCount()];
        for (int i = 1; i < speeds.length && rv.findViewHolderForAdapterPosition(i) != null; i++) {
            speeds[i] = text(row(page, i), R.id.signal_iv);
        }
        assertTrue(Arrays.asList(speeds).contains(app.getString(R.string.txt_vip_server_speed)));
        assertTrue(Arrays.asList(speeds).contains(app.getString(R.string.txt_free_server_speed)));

        // Pull to refresh fetches the list again; its end stops the spinner.
        SwipeRefreshLayout swipe = page.findViewById(R.id.layout_swipe_refresh);
        // No getter exposes the refresh listener, so it is read by reflection; calling onRefresh
        // directly imitates a pull without touch events.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        pull.onRefresh();
        assertTrue(swipe.isRefreshing());
        // Passes once the list-fetch thread has stopped and the spinner is off.
        VpnTestSupport.waitFor(() -> !ServerListThread.isRunning() && !swipe.isRefreshing());

        // Refused by the API, the device has nothing to refresh.
        SdkState.vpnConnection.uid = ConnectionInfo.UNSET_ID;
        pull.onRefresh();
        assertFalse(swipe.isRefreshing());
        assertEquals(app.getString(R.string.error_tips_server_invalid), ShadowToast.getTextOfLatestToast());

        // The optimal location picks the first free server.
        row(page, 0).performClick();
        VpnProfile picked = (VpnProfile) shadowOf(list).getResultIntent().getSerializableExtra("select_node");
        assertEquals(PlanType.FREE.label, AppSession.optimalPlan);
        VpnProfile firstFree = null;
        for (VpnProfile profile : manager.getProfileList()) {
            // The null check keeps the first match; if the list had no free profile, firstFree
            // would stay null and the assertion below would throw.
            if (firstFree == null && profile.getPlanType() == PlanType.FREE) {
                firstFree = profile;
            }
        }
        assertEquals(firstFree.getIp(), picked.getIp());

        // Try VIP free: the trial purchase starts (and the unpaid store leaves the user free).
        TextView tryFree = page.findViewById(R.id.server_try_free_tv);
        // Index 1 of the entrance texts is expected on the try-free button.
        assertEquals(app.getResources().getStringArray(R.array.txt_connected_vip_entrance)[1], tryFree.getText().toString());
        tryFree.performClick();
        // One second lets the trial purchase start; the store never pays, so the user stays on the
        // free plan and no VPN is connected.
        idle(1000);
        assertEquals("vpn_sub_1month_trial", BillingAgent.currentSku);
        assertEquals(PlanType.FREE, AppSession.trialTab);
        assertFalse(SdkState.isConnected());
    }
}
