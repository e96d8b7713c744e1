/*
 * Drives the main screen's side drawer against a local stub server and checks where each menu
 * entry leads, then how the account header changes through Google sign-in, restoring a purchase,
 * an expired session and sign-out. Every test starts from setUp: it boots the app, sets the VIP
 * guide flag to shown, pre-grants VPN permission, clears any platform account and opens the
 * drawer, so each test begins signed out with the menu open. Helpers click a view and then run the
 * main looper for 100 ms. They read started activities from the application's queue, and they work
 * the account picker by hand, feeding its result back to the main activity. tearDown stops the
 * server and resets shared app state for the next test.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.signin.SignHelper;

import com.google.android.gms.auth.api.signin.AccountNameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import free.vpn.unblock.proxy.vpn.master.pro.AppTestSupport;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.helper.MasterPrefs;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubserver.StubServer;

/** The navigation menu in the main screen's drawer: its actions and the account. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Set again in setUp for each test; drawer is looked up once because the main activity is
     * built once per test.
     */
    private AppContext app;
    private StubServer server;
    private MainActivity main;
    private DrawerLayout drawer;

    @Before
    public void setUp() throws Exception {
        // The cast requires the test run to use AppContext as its application class and fails at
        // once otherwise.
        app = (AppContext) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer(app);
        AppTestSupport.startApp(app);
        MasterPrefs.getInstance().setShownVipGuide(true);
        // A null prepare result means VpnService.prepare reports permission already granted, so a
        // connect goes ahead without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // setup() takes the activity through create, start, resume and visible before it is used.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.removeSplash();
        main.hideSplash();
        // Clearing the account makes both tests start signed out, which the first
        // header-visibility assertions depend on.
        SignHelper.getInstance(main).clearPlatformAccount();
        drawer = main.findViewById(R.id.drawer_layout);
        openMenu();
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.reset();
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due within that time,
     * delayed posts included.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void openMenu() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getChildAt(1).performClick(); // the navigation button
        settleDrawer();
        // Fails here if the toolbar's second child is not the button that opens the start-side
        // drawer.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The host draws no frames: the drawer's slide advances as drawing would advance it. */
    private void settleDrawer() {
        // Each pass lets the drawer step its slide and then moves the clock one frame, 60 × 16 ms
        // = 960 ms in all; callers assert the drawer state afterwards, so a slide longer than that
        // fails there.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            idle(16);
        }
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // The 100 ms lets work the click handler posts run before the caller inspects started
        // activities or views.
        idle(100);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String next() {
        // Each call removes the oldest queued start, so calls must follow the order of the clicks;
        // a click that started nothing leaves null here and the chained call throws.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** The Google sign-in stand-in's picker, as a person uses it (null: cancel). */
    private void pickGoogleAccount(String name) {
        // Lets the sign-in click post its request before the queue is read.
        idle(100);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountNameActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker is built from the very intent main sent, so it sees the same extras a real
        // launch would give it.
        Activity picker = Robolectric.buildActivity(AccountNameActivity.class, request.intent).setup().get();
        if (name == null) {
            // button2 is the dialog's negative button, used to cancel; button1 below confirms the
            // typed name.
            picker.findViewById(android.R.id.button2).performClick();
        } else {
            ((EditText) picker.findViewById(android.R.id.edit)).setText(name);
            picker.findViewById(android.R.id.button1).performClick();
        }
        // Delivers the picker's result code and data to main as onActivityResult would, paired
        // with the original request intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private void waitForToast(String text) throws Exception {
        // Passes once a toast with exactly this text has been shown.
        co.mellevel.lib.VpnTestSupport.waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void menuActionsAndConnectNowAfterAFailedSignIn() throws Exception {
        // Signed out: the sign-in header shows, restore is hidden and the VIP entry offers the
        // upgrade.
        assertEquals(View.VISIBLE, main.findViewById(R.id.signHeaderLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.restorePurchaseTv).getVisibility());
        assertEquals(app.getString(R.string.menu_upgrade_vip), text(R.id.vipMenuTv));

        click(R.id.vipMenuTv);
        // next() consumes this click's start right away, so the following assertions read the next
        // click's target.
        assertEquals(SubscriptionActivity.class.getName(), next());
        click(R.id.rateMenuTv);
        // The rate entry opens the store page for this app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        click(R.id.feedbackMenuTv);
        assertEquals(ACFeedbackActivity.class.getName(), next());
        click(R.id.settingMenuTv);
        assertEquals(SettingsActivity.class.getName(), next());
        click(R.id.closeIv);
        settleDrawer();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // A cancelled sign-in leaves the offer to connect now.
        openMenu();
        // Cancelling the picker should produce the failure toast and switch the header to its
        // failure text.
        click(R.id.googleSignTv);
        pickGoogleAccount(null);
        waitForToast("Sign in failed >_<");
        assertEquals(View.VISIBLE, main.findViewById(R.id.signFailureHeaderTv).getVisibility());
        // After a failed sign-in the VIP entry no longer opens the subscription screen: the test
        // expects it to close the drawer and start the VPN service.
        click(R.id.vipMenuTv);
        settleDrawer();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signInRestoreSignOutAndTheExpiredSession() throws Exception {
        // Signing in as Alice triggers a purchase restore, whose finish toast is awaited before
        // the header is read.
        click(R.id.googleSignTv);
        pickGoogleAccount("Alice");
        waitForToast("Restore Premium finish");
        assertEquals("Alice", text(R.id.accountNameTv));
        Spanned id = (Spanned) ((TextView) main.findViewById(R.id.accountIdTv)).getText();
        // Takes the first bold span in the account ID text and throws if there is none; only the
        // "ID" label must be bold.
        StyleSpan bold = id.getSpans(0, id.length(), StyleSpan.class)[0];
        assertEquals("ID", id.subSequence(id.getSpanStart(bold), id.getSpanEnd(bold)).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.restorePurchaseTv).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.signHeaderLayout).getVisibility());

        // The Google session ends: restoring asks to sign in again.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        click(R.id.restorePurchaseTv);
        // The dialog appears after asynchronous work, so the wait checks for a showing AlertDialog
        // rather than any dialog.
        co.mellevel.lib.VpnTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_expired_to_sign_again),
                ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts sign-in again, and the picker is answered with the same name.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickGoogleAccount("Alice");
        waitForToast("Signed with Google");

        // Sign out.
        ShadowToast.reset();
        click(R.id.signOutMenuTv);
        waitForToast("Sign out finish");
        // After sign-out the stored account is gone and the sign-in header is back.
        assertNull(SignHelper.getInstance(main).getPlatformAccount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.signHeaderLayout).getVisibility());
    }
}
