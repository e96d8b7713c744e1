/*
 * Opens the subscription screen through its own start helper and checks its prices, a purchase the
 * store never completes, and what a member sees. The first test writes a fresh billing price cache
 * so the weekly price comes from it, then buys the weekly plan and catches the purchase result on
 * a local broadcast. The second test has no cache and no reachable store, so the price
 * placeholders stay, and then gives the connection a membership that has not expired and reopens
 * the screen.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.util.VipConstants;

import free.vpn.unblock.proxy.vpn.master.pro.AppTestSupport;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The subscription screen: plans, prices, buying with billing unpaid, the VIP info page. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreenTest {
    private AppContext app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer(app);
        AppTestSupport.startApp(app);
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.reset();
    }

    /**
     * A main activity is built only to call start; the queued intent is then used to build the
     * screen, so it gets the same extras, including the "menu" source.
     */
    private SubscriptionActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SubscriptionActivity.start(main, "menu");
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
    }

    @Test
    public void pricesFromTheCacheAndAnUnpaidPurchaseEndsUnpaid() throws Exception {
        // Storing the refresh time as now makes the cached prices count as fresh, one per plan
        // key, so the screen uses them instead of asking the store.
        app.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit()
                .putLong("refresh_price_millis", System.currentTimeMillis())
                .putString("sub_weekly_try", "US$1.99").putString("sub_monthly_try", "US$4.99")
                .putString("sub_yearly_try", "US$29.99").apply();
        final List<Intent> results = new ArrayList<>();
        // Registered before the purchase so the result broadcast is caught; every received intent
        // is kept in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(VipConstants.buildVipSdkAction(app, "play_buy_result")));

        SubscriptionActivity page = open();
        String weekly = ((TextView) page.findViewById(R.id.tv_price_weekly)).getText().toString();
        assertTrue(weekly, weekly.contains("US$1.99"));

        page.findViewById(R.id.layout_weekly).performClick();
        VpnTestSupport.waitFor(() -> true);
        page.findViewById(R.id.tv_start_trial).performClick();
        VpnTestSupport.waitFor(() -> !results.isEmpty());

        // The weekly plan's product id is reported back in the result.
        assertEquals("sub_weekly_try", results.get(0).getStringExtra("key_play_buy_product_id"));
        // The default of true means a result without the flag would fail here, so the screen must
        // report failure explicitly.
        assertFalse(results.get(0).getBooleanExtra("play_buy_successful", true));
        assertFalse(SdkState.isConnected());
    }

    @Test
    public void staleCacheAsksTheStoreAndAVipUserGetsTheInfoPage() throws Exception {
        SubscriptionActivity page = open();
        VpnTestSupport.waitFor(() -> true);
        // The unreachable store gives no prices: the placeholders stay.
        String monthly = ((TextView) page.findViewById(R.id.tv_price_monthly)).getText().toString();
        // With no prices from the store, the monthly text still holds the zero placeholder.
        assertTrue(monthly, monthly.contains("US$0"));

        Membership membership = new Membership();
        // An expiry 86,400,000 ms (24 hours) from now makes the membership active.
        membership.setExpireTime(System.currentTimeMillis() + 86400000L);
        SdkState.vpnConnection.setMembership(membership);
        SubscriptionActivity vipPage = open();
        // The member's page has no trial button at all.
        assertNull(vipPage.findViewById(R.id.tv_start_trial));
    }
}
