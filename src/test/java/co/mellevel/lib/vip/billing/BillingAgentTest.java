package co.mellevel.lib.vip.billing;

import static co.mellevel.lib.utils.VipTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.common.VipPreferences;
import co.mellevel.lib.vip.common.VipSdk;
import co.mellevel.lib.utils.VipTestEnv;
import co.mellevel.lib.vip.model.VpnBonus;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.util.VipConstants;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    /**
     * A long, so the day counts below cannot overflow int: 31 * DAY is 2,678,400,000 ms, above
     * Integer.MAX_VALUE (2,147,483,647).
     */
    private static final long DAY = 24L * 3600 * 1000;

    private Application app;
    private StubServer server;
    private ConnectionInfo user;
    private ActivityController<FragmentActivity> controller;
    /**
     * Every play_buy_result broadcast, in arrival order. JUnit makes a new instance for each test
     * method, so the list starts empty each time.
     */
    private final List<Intent> buyResults = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the paid switch and the owned purchases before activation, so no purchase left by
        // another test is found when the agent first queries the store.
        StandInStore.reset();
        server = VipTestEnv.startServer();
        user = VipTestEnv.activate(app, server);
        // Registered before any agent exists, so a failure broadcast sent during the first looper
        // run is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                buyResults.add(intent);
            }
        }, new IntentFilter(VipConstants.buildVipSdkAction(app, "play_buy_result")));
        controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup creates the activity, so its views and the agent's dialogs
        // are built with it.
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Ends the activity's lifecycle in order. Without this, the agent tied to it outlives
            // the test.
            controller.pause().stop().destroy();
        }
        server.stop();
        StandInStore.reset();
        // Restores the API URL from the manifest's vpn_sdk_api meta-data after clearing the
        // library's static state.
        VipTestEnv.reset(app);
    }

    private BillingAgent agent() {
        // Gets the agent for the current activity. Tests call this, or only obtain it, to make the
        // agent connect and query the store.
        return BillingAgent.getInstance(controller.get());
    }

    private static String ownedToken(String skuType) {
        List<Purchase> owned = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build()
                .queryPurchases(skuType).getPurchasesList();
        return owned.isEmpty() ? null : owned.get(0).getPurchaseToken();
    }

    /**
     * Text of the android.R.id.message view in the latest dialog. It is null when no dialog has
     * been shown or the dialog has no such view.
     */
    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The membership object the stub server keeps for the activated user, or null if it has none.
     */
    private JSONObject serverMembership() {
        return server.getUser(user.userId).optJSONObject("membership");
    }

    @Test
    public void buyingWithBillingUnpaidBroadcastsFailureAndLeavesUserFree() {
        BillingAgent agent = agent();
        agent.startPurchase("sub_monthly_try", "subs"); // before the store connects: kept until it does
        // The toast comes at once, before any looper run, while the purchase waits for the
        // connection.
        assertEquals(app.getString(R.string.tips_service_not_ready), ShadowToast.getTextOfLatestToast());
        // 99 is a sentinel: it stays 99 unless the callback runs with an empty details list, in
        // which case the callback stores the response code.
        AtomicInteger skuCode = new AtomicInteger(99);
        agent.querySkuDetails(BillingClient.SkuType.SUBS, Collections.singletonList("sub_monthly_try"),
                (code, details) -> skuCode.set(details.isEmpty() ? code : 99));
        // Runs the queued connection attempt. With the paid switch off after reset, the store
        // answers SERVICE_UNAVAILABLE to both the held purchase and the SKU query.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BillingResponse.SERVICE_UNAVAILABLE, skuCode.get());
        // Exactly one broadcast: the held purchase fails once when the connection fails.
        assertEquals(1, buyResults.size());
        Intent result = buyResults.get(0);
        assertEquals("sub_monthly_try", result.getStringExtra("key_play_buy_product_id"));
        // The defaults of true and 999 are the opposite of what is expected, so a missing extra
        // fails the assert.
        assertFalse(result.getBooleanExtra("play_buy_successful", true));
        assertEquals(BillingResponse.SERVICE_UNAVAILABLE, result.getIntExtra("play_buy_failed_code", 999));
        assertEquals(app.getString(R.string.vip_google_play_service_unavailable), dialogMessage());
        assertFalse(SdkState.isConnected());
        assertNull(ownedToken(BillingClient.SkuType.SUBS));
    }

    @Test
    public void purchaseTheStoreReportsIsVerifiedAndMakesTheUserVip() throws Exception {
        // bought now: the stub server's expiry is purchase time + 30 days
        StandInStore.own(BillingClient.SkuType.SUBS, "sub_monthly_try", "tok-month", System.currentTimeMillis());
        // Counts onVipVerifySuccess calls. The wait below needs exactly one.
        AtomicInteger verified = new AtomicInteger();
        VipOrderVerifiedReceiver.addListener(app, new VipOrderVerifiedReceiver.OrderVerifiedCallback() {
            @Override
            public void onVipVerifySuccess() {
                verified.incrementAndGet();
                VipOrderVerifiedReceiver.removeListener(app, this); // a one-time listener leaves while notified
            }
        });
        agent().startPurchase("sub_monthly_try", "subs"); // a purchase in progress: the store answers unpaid

        waitFor("verification", () -> verified.get() == 1);
        assertTrue(SdkState.isConnected());
        assertEquals("sub_monthly_try", SdkState.vpnConnection.getMembership().getProductId());
        // The server ties the token to the activated user.
        assertEquals(user.userId, server.getPurchaseOwner("tok-month"));
        assertEquals(100007, serverMembership().getInt("service_type"));
        // The token is recorded as processed, so later store queries do not verify it again.
        assertTrue(PurchaseRecords.isProcessed(app, "tok-month"));
        assertEquals("tok-month", ownedToken(BillingClient.SkuType.SUBS)); // subscriptions are not consumed
        Intent next = shadowOf(app).getNextStartedActivity();
        // A verified purchase opens the welcome activity.
        assertEquals("free.vpn.unblock.proxy.vpn.master.pro.activity.VipWelcomeActivity", next.getComponent().getClassName());
    }

    @Test
    public void verifiedPurchaseThatExpiredBeforeTodayAppliesNothing() throws Exception {
        AtomicInteger verified = new AtomicInteger();
        // Kept in a variable because removeListener needs the same instance that was added.
        VipOrderVerifiedReceiver.OrderVerifiedCallback callback = verified::incrementAndGet;
        VipOrderVerifiedReceiver.addListener(app, callback);
        // a month bought 31 days ago: the server's expiry was yesterday
        StandInStore.own(BillingClient.SkuType.SUBS, "sub_monthly_try", "tok-old", System.currentTimeMillis() - 31 * DAY);
        // No purchase is started. Getting the agent makes it query the store, find tok-old and
        // send it to the server.
        agent();

        // Waits on the processed record, not on the listener, because the listener must never fire
        // here.
        waitFor("the server's reply", () -> PurchaseRecords.isProcessed(app, "tok-old"));
        VipOrderVerifiedReceiver.removeListener(app, callback);
        assertEquals(user.userId, server.getPurchaseOwner("tok-old"));
        assertEquals(0, verified.get());
        assertFalse(SdkState.isConnected());
        // An expired purchase leaves the membership's expire time at 0.
        assertEquals(0, SdkState.vpnConnection.getMembership().getExpireTime());
    }

    @Test
    public void passesAreConsumedAndProcessedTokensNotVerifiedAgain() throws Exception {
        long now = System.currentTimeMillis();
        StandInStore.own(BillingClient.SkuType.SUBS, "sub_weekly_try", "tok-week", now);
        agent();
        waitFor("weekly verification", () -> PurchaseRecords.isProcessed(app, "tok-week"));
        assertEquals(1, serverMembership().getInt("service_type")); // weekly counts as monthly (1)
        // The time stored under the weekly token when it was checked, kept to show that the resume
        // below does not check it again.
        long weekCheckedAt = app.getSharedPreferences("billing.prefs", 0).getLong("tok-week", 0);

        // Bought 30 days ago less 5000 ms, so the purchase time still falls inside the last 30
        // days. The user is asserted connected below.
        StandInStore.own(BillingClient.SkuType.INAPP, "vpn_day_30", "tok-pass", now - 30 * DAY + 5000);
        controller.pause().resume(); // the store is asked again on every resume
        // Both must hold: the pass is gone from the store, and it left no processed record, unlike
        // the subscription.
        waitFor("the pass consumed", () -> ownedToken(BillingClient.SkuType.INAPP) == null
                && !PurchaseRecords.isProcessed(app, "tok-pass"));
        assertEquals(user.userId, server.getPurchaseOwner("tok-pass"));
        assertEquals(30, serverMembership().getInt("service_type"));
        assertTrue(SdkState.isConnected());
        // The subscription stays owned, and its stored check time is unchanged, so the resume did
        // not verify it again.
        assertEquals("tok-week", ownedToken(BillingClient.SkuType.SUBS));
        assertEquals(weekCheckedAt, app.getSharedPreferences("billing.prefs", 0).getLong("tok-week", 0));
    }

    @Test
    public void serverFailureShowsChargeFailedAndRetryVerifiesAgain() throws Exception {
        // Paid, so the store connects and completes the purchase with a token of its own.
        StandInStore.setPaid(true);
        // The port is kept so a new server can take the same URL. Stopping the server makes
        // verification fail.
        int port = server.getPort();
        server.stop();
        agent().startPurchase("sub_monthly_try", "subs");
        waitFor("the charge-failed dialog", () -> app.getString(R.string.error_charge_failed).equals(dialogMessage()));
        String token = ownedToken(BillingClient.SkuType.SUBS);
        // A failed verification leaves no processed record, so the token can be retried.
        assertFalse(PurchaseRecords.isProcessed(app, token));

        // A new server on the same port answers the retry but holds none of the old users.
        server = new StubServer(port);
        server.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the retried verification", () -> PurchaseRecords.isProcessed(app, token));
        assertFalse(SdkState.isConnected()); // the new server knows no such user (code 1)
    }

    @Test
    public void trialBonusRequestGrantsWhatTheServerGives() throws Exception {
        AtomicReference<VpnBonus> bonus = new AtomicReference<>();
        // Runs the request on the test thread, so the bonus is set, or not, by the time run
        // returns.
        new VipRequestTask(app, "trial_vip", null, bonus::set, 2).run();
        // 7200 seconds, two hours, as the stub server grants for trial_vip, and the server stores
        // trial_vip as the membership's product.
        assertEquals(7200, bonus.get().getBonusSeconds());
        assertEquals("trial_vip", serverMembership().getString("product_id"));

        // Cleared first, so the null check below holds whether the callback is given null or never
        // called.
        bonus.set(null);
        new VipRequestTask(app, "other", null, bonus::set, 2).run();
        assertNull(bonus.get());
    }

    @Test
    public void unknownFirstLaunchTimeMarksTheTimeInvalidUntilKnown() {
        // A first launch time of 0 marks the time invalid. A later init with the real time clears
        // the mark.
        VipSdk.init(app, 0);
        assertTrue(VipPreferences.getInstance().isTimeInvalid());
        VipSdk.init(app, System.currentTimeMillis());
        assertFalse(VipPreferences.getInstance().isTimeInvalid());
    }
}
