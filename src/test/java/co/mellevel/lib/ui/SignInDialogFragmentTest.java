/*
 * Exercises SignHelper's account flows (Google sign-in, restore, sign-out, switching accounts and
 * Facebook sign-in) against a local StubServer that holds the user's accounts and membership.
 * setUp starts the server, activates a user on it and builds a themed FragmentActivity, then
 * clears any saved platform account, and tearDown undoes these steps in reverse. Callbacks land in
 * Events as strings, and results that arrive from background work are awaited with waitFor on the
 * size of the event list. Picker results are fed back into the activity by hand with
 * receiveResult, as the platform would on return.
 */
package co.mellevel.lib.ui;

import static co.mellevel.lib.utils.VipTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import co.mellevel.lib.callback.SimpleSignCallback;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.signin.SignAccount;
import co.mellevel.lib.signin.SignHelper;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VipTestEnv;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.billing.VipRequestTask;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.AccountNameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInDialogFragmentTest {
    private Application app;
    private StubServer server;
    private ConnectionInfo user;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private SignHelper signHelper;
    private final Events events = new Events();

    private static class Events extends SimpleSignCallback {
        /**
         * A copy-on-write list, because callbacks can be added from other threads while the test
         * thread reads its size in waitFor.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        /** The caller's screen takes these on the main thread: one from another thread is marked. */
        private void add(String event) {
            // Events that arrive off the main thread get a suffix, so an exact assertion on the
            // list catches a callback made on the wrong thread.
            list.add(Looper.getMainLooper().isCurrentThread() ? event : event + " off the main thread");
        }

        @Override public void onCancel() { add("cancel"); }
        @Override public void onSignedIn(SignAccount account) { add("signed in " + account.getName()); }
        @Override public void onError(String message) { add("error " + message); }
        @Override public void onSignInSuccess() { add("restored"); }
        @Override public void onSignInFailure(String s) { add("restore failed " + s); }
        @Override public void onSignOutSuccess() { add("signed out"); }
        @Override public void onSignOutFailure(String message) { add("sign-out failed " + message); }
        @Override public void onFinish() { add("finish"); }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = VipTestEnv.startServer();
        user = VipTestEnv.activate(app, server);
        controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set on the unstarted activity before setup, so views created during setup
        // use AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        signHelper = SignHelper.getInstance(activity);
        // Starts each test without a saved platform account, so results do not depend on an
        // earlier run.
        signHelper.clearPlatformAccount();
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the server stops.
        controller.pause().stop().destroy();
        server.stop();
        VipTestEnv.reset(app);
    }

    /** The picker the Google sign-in stand-in opens, as a person would use it. */
    private void pickGoogleAccount(String name) {
        // Idling first runs the posted start, so the picker's request is in the queue before it is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountNameActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(AccountNameActivity.class, request.intent).setup().get();
        if (name == null) {
            // A null name presses button2 and leaves the picker cancelled; any other name is typed
            // and confirmed with button1.
            picker.findViewById(android.R.id.button2).performClick();
        } else {
            ((EditText) picker.findViewById(android.R.id.edit)).setText(name);
            picker.findViewById(android.R.id.button1).performClick();
        }
        // Hands the picker's result code and data back to the activity that asked for it, as the
        // platform would on return.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private void signInWithGoogle(String name) {
        // Type 2 is the Google sign-in, as googleSignInSavesTheAccountAndRestoresWithTheServer
        // checks through getType.
        signHelper.showSignInForActivity(activity, 2, events);
        pickGoogleAccount(name);
        // Success gives two events, "signed in" and then the server restore, so the wait ends once
        // both are in.
        waitFor("the restore after sign-in", () -> events.list.size() == 2);
    }

    private JSONArray serverAccounts() {
        // The server's record for the activated user lists linked account ids under "accounts".
        return server.getUser(user.userId).optJSONArray("accounts");
    }

    @Test
    public void googleSignInSavesTheAccountAndRestoresWithTheServer() {
        signInWithGoogle("Alice");

        assertEquals("[signed in Alice, restored]", events.list.toString());
        SignAccount account = signHelper.getPlatformAccount();
        assertEquals(2, account.getType());
        assertEquals("Alice", account.getName());
        assertEquals(GoogleSignIn.getLastSignedInAccount(app).getId(), account.getUid());
        // The server now lists the Google account's id as the user's first linked account.
        assertEquals(account.getUid(), serverAccounts().optString(0));
        assertFalse(SdkState.isConnected()); // billing unpaid: the account has no membership
    }

    @Test
    public void restoreTakesTheAccountsVipFromTheServerWhileTheSessionLasts() {
        signInWithGoogle("Bob");
        // Running the request task straight away gives the server a "trial_vip" membership for
        // this user, though the app itself is still not connected.
        new VipRequestTask(app, "trial_vip", null, bonus -> { }, 1).run(); // the server now holds a membership
        assertFalse(SdkState.isConnected());
        Fragment host = new Fragment();
        // commitNow attaches the host fragment before restoreSession uses it.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        signHelper.restoreSession(host, events);
        waitFor("the restore", () -> events.list.size() == 3);
        assertEquals("restored", events.list.get(2));
        assertTrue(SdkState.isConnected());
        assertEquals("trial_vip", SdkState.vpnConnection.getMembership().getProductId());

        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut(); // the Google session ends
        signHelper.restoreSession(host, events);
        // Once the Google session has ended, restore reports "finish" without any wait: no server
        // round trip is needed before the callback.
        assertEquals("finish", events.list.get(3)); // asks to sign in again instead
    }

    @Test
    public void signOutClearsTheAccountHereAndOnTheServer() {
        signInWithGoogle("Carol");
        signHelper.showSignOut(activity, events);
        waitFor("sign-out", () -> events.list.size() == 3);

        assertEquals("signed out", events.list.get(2));
        assertNull(signHelper.getPlatformAccount());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        // Sign-out empties the user's account list on the server as well.
        assertEquals(0, serverAccounts().length());
    }

    @Test
    public void signInAgainReopensThePickerAndCancellingReportsAnError() {
        signInWithGoogle("Dave");
        signHelper.switchAccount(activity, events);
        // switchAccount opens the same picker; backing out with a null name gives an error with
        // CANCELED and leaves no signed-in Google account.
        pickGoogleAccount(null);

        assertEquals("error CANCELED", events.list.get(2));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void facebookSignInOpensFacebookLoginAndReportsCancel() {
        // The Facebook SDK's content provider is started by hand before its login is used.
        Robolectric.setupContentProvider(FacebookInitProvider.class); // the SDK's start, as the manifest declares it
        // Type 1 opens FacebookActivity for a result.
        signHelper.showSignInForActivity(activity, 1, events);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());

        // A cancelled result with no data yields a single cancel event and saves no account.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null); // backed out of it
        assertEquals("[cancel]", events.list.toString());
        assertNull(signHelper.getPlatformAccount());
    }
}
