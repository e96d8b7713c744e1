/*
 * Robolectric tests follow MainActivity as a person meets it: the first-run VIP guide, the splash
 * with its ad countdown, the update prompt, the return ad after a long pause, connecting,
 * cancelling and disconnecting, the connected ads, event logging and the failed-connection dialogs
 * that grow with each failure. setUp starts a StubServer, installs StubOpenVpn, makes VPN
 * preparation need no permission prompt and starts the app through AppTestSupport.startApp, so
 * each test begins with servers and profiles loaded. Time moves in two ways: idle advances the
 * main looper's clock, while the library's own threads run in real time and are awaited with
 * VpnTestSupport's wait methods.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.rate.animation.RatePrefs;
import co.mellevel.lib.stats.StatsTracker;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.mobileads.MoPubActivity;

import free.vpn.unblock.proxy.vpn.master.pro.AppTestSupport;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.DisconnectDialogFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.SplashFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.VipGuideSecondFragment;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdHelper;
import free.vpn.unblock.proxy.vpn.master.pro.helper.MasterPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.view.NativeAdView;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import stubengine.StubOpenVpn;
import stubserver.StubServer;

/** The main screen as a person meets it: guide, splash, connecting, failures and the return ad. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppContext app;
    private StubServer server;
    /**
     * The manager returned by startApp, once its config is valid and its profile list is not
     * empty.
     */
    private VpnConnectManager manager;

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer(app);
        StubOpenVpn.install(app.getFilesDir().getParentFile(), new File("target/classes").getAbsolutePath());
        // A null prepare result means the VPN is already permitted, so connecting starts no
        // consent activity.
        ShadowVpnService.setPrepareResult(null);
        manager = AppTestSupport.startApp(app);
    }

    @After
    public void tearDown() {
        // The VPN service is disconnected before the server stops and the statics are cleared.
        OpenVpnService.disconnect();
        server.stop();
        AppTestSupport.reset();
    }

    /**
     * Runs every main-looper task due within the given span of looper time; real time does not
     * pass, so the library's background threads are not advanced by it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The splash is whatever fragment sits in the layout_splash container, and null once it has
     * been removed.
     */
    private Fragment splash(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_splash);
    }

    @Test
    public void firstRunGuideThenSplashWithAdCountdownUpdatePromptAndReturnAd() throws Exception {
        // The defaults are set before MainActivity is built: an enabled update with latest_version
        // 99, max_times 1 and interval_hour 0 makes the prompt due at once, and the one desc entry
        // is expected to show as "1. Faster\n".
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("app_config",
                "{\"rescue_count\":4,\"update\":{\"enable\":true,\"max_times\":1,\"interval_hour\":0,\"latest_version\":99,\"desc\":[\"Faster\"]}}"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AdHelper.showAd(main, "splash"); // the splash's ad is ready by the time its logo is drawn
        // Ads load on the library's threads, so this waits in real time for a ready splash ad.
        VpnTestSupport.waitFor(() -> !AdLoader.getReadyAds("splash").isEmpty());
        Fragment guide = main.getSupportFragmentManager().findFragmentByTag("guide");
        assertNotNull(guide);
        assertNull(splash(main));
        // The guide is recorded as shown as soon as it is displayed; this is why the second
        // MainActivity built at the end skips it.
        assertTrue(MasterPrefs.getInstance().isShownVipGuide());

        // Closing the guide opens the splash; its logo, then its ad and the 3 s countdown.
        guide.getView().findViewById(R.id.close_iv).performClick();
        idle(400);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("guide"));
        View splashLayout = main.findViewById(R.id.layout_splash);
        assertEquals(View.VISIBLE, splashLayout.getVisibility());
        assertTrue(splash(main) instanceof SplashFragment);
        // 4000 ms of looper time runs past the logo and the 3 s countdown.
        idle(4000);
        // The countdown ended with the ad up: the splash shrinks into the toolbar's item, ad and all.
        assertEquals(View.GONE, splashLayout.getVisibility());
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.countdown_progressbar)).getProgress());
        assertNotNull(splash(main).getView().findViewById(R.id.ad_headline));
        // The shrunken splash lives in the toolbar's menu item with id 1, which is used below to
        // bring it back.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(1);
        assertNotNull(item);

        // The update prompt follows; "update" opens the store.
        idle(500);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1. Faster\n", ((TextView) update.findViewById(R.id.tv_update_desc)).getText().toString());
        update.findViewById(R.id.tv_update_sure).performClick();
        // The update button opens the store page for the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        // The item brings the splash back, its close button ends it.
        main.onOptionsItemSelected(item);
        assertEquals(View.VISIBLE, splashLayout.getVisibility());
        Thread.sleep(600);
        idle(400);
        main.findViewById(R.id.iv_close_splash).performClick();
        idle(600);
        assertNull(splash(main));
        assertEquals(View.GONE, splashLayout.getVisibility());

        // Back after more than 30 s away: a loading dialog, then the return ad.
        controller.pause();
        // The return ad is loaded only after the pause; getReadyAds can give null for a placement
        // that has not loaded yet, hence the null check.
        VpnTestSupport.waitFor(() -> AdLoader.getReadyAds("app_return") != null && !AdLoader.getReadyAds("app_return").isEmpty());
        // The last pause time is moved 31 s back so the resume counts as more than 30 s away.
        app.setLastPauseTime(System.currentTimeMillis() - 31000);
        controller.resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // 1300 ms of looper time lets the loading dialog close and the ad activity start.
        idle(1300);
        assertFalse(loading.isShowing());
        assertEquals(MoPubActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Later starts go straight to the splash.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("guide"));
        assertTrue(splash(second) instanceof SplashFragment);
    }

    @Test
    public void theSecondGuideKeepsItsThreePagesWhenTheScreenComesBack() {
        // The first guide counts as seen, so only the second guide, shown by hand below, is on
        // screen.
        MasterPrefs.getInstance().setShownVipGuide(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        VipGuideSecondFragment.newInstance("guide2").show(controller.get().getSupportFragmentManager(), "guide2");
        idle(100);
        // A full pause, stop, restart, start and resume cycle; the dialog fragment must still find
        // its pager with 3 pages afterwards.
        controller.pause().stop().restart().start().resume();
        DialogFragment guide = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("guide2");
        assertEquals(3, ((ViewPager) guide.getDialog().findViewById(R.id.vipBenefitVp)).getAdapter().getCount());
    }

    /** A main screen past the splash (the guide was seen on an earlier run). */
    private MainActivity mainScreen() {
        MasterPrefs.getInstance().setShownVipGuide(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both steps are called, then the looper idles so the fragment removal is carried out
        // before the screen is used.
        main.hideSplash();
        main.removeSplash();
        idle(100);
        return main;
    }

    @Test
    public void connectCancelConnectedAndDisconnectWithConfirm() throws Exception {
        MainActivity main = mainScreen();
        // Animations from here on advance with the clock only as far as the test runs it, so the
        // 20-30 s connecting progress does not end the attempt before the engine answers.
        ShadowChoreographer.setPaused(true);
        View connect = main.findViewById(R.id.connect_iv);
        ProgressBar progress = main.findViewById(R.id.connecting_progress);

        // Tapping while connecting cancels, within its first second too: no progress starts
        // later, and the hidden pendant stops pulsing.
        connect.performClick();
        // The button is dimmed to 0.5 alpha while the attempt is in progress.
        VpnTestSupport.waitWithService(app, manager::isConnecting);
        assertEquals(0.5f, connect.getAlpha(), 0);
        connect.performClick();
        // The second tap cancels; full alpha marks the end of the attempt.
        VpnTestSupport.waitWithService(app, () -> connect.getAlpha() == 1f);
        assertFalse(manager.isVpnRunning());
        View pendant = main.findViewById(R.id.earth_pendant_iv);
        idle(100);
        // The pendant's alpha is sampled and must be unchanged 1500 ms later, so its pulse has
        // stopped.
        float pendantAlpha = pendant.getAlpha();
        idle(1500);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(pendantAlpha, pendant.getAlpha(), 0);

        // Connected: the progress completes and the helmets close around the earth.
        connect.performClick();
        VpnTestSupport.waitWithService(app, manager::isVpnRunning);
        idle(1500);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_helmet_iv).getVisibility());
        // The StubServer records each connection report; the first must name the IP of the profile
        // that was connected.
        assertEquals(manager.getCurrentProfile().getIp(), server.getConnRecords().get(0).getString("host"));

        // Disconnecting asks first: cancel keeps the VPN, disconnect ends it.
        connect.performClick();
        idle(100);
        DisconnectDialogFragment dialog = (DisconnectDialogFragment) main.getSupportFragmentManager().findFragmentByTag("disconnect");
        // Cancel closes the dialog and leaves the VPN running.
        dialog.getView().findViewById(R.id.disconnect_cancel_tv).performClick();
        idle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("disconnect"));
        assertTrue(manager.isVpnRunning());
        connect.performClick();
        idle(100);
        dialog = (DisconnectDialogFragment) main.getSupportFragmentManager().findFragmentByTag("disconnect");
        dialog.getView().findViewById(R.id.disconnect_done_tv).performClick();
        // Done ends the VPN; the wait also covers the eye icon being hidden.
        VpnTestSupport.waitWithService(app, () -> !manager.isVpnRunning() && main.findViewById(R.id.eye_iv).getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.earth_pendant_iv).getVisibility());
    }

    @Test
    public void connectLoadsTheConnectedAdsAndTheNativeOneShowsOnceConnected() throws Exception {
        MainActivity main = mainScreen();
        ShadowChoreographer.setPaused(true);
        RatePrefs.putInt(app, "click_star_num", 5); // rated already: no rate dialog after connecting
        main.findViewById(R.id.connect_iv).performClick();
        // Each iteration's placement is a fresh effectively final variable, so the lambda can
        // capture it; a placement passes once any of its units reports ready.
        for (String placement : new String[] {"vpn_connected_native", "vpn_connected_full", "vpn_connected_full2"}) {
            VpnTestSupport.waitFor(() -> AdLoader.getReadyAds(placement).stream().anyMatch(AdUnit::isReady));
        }
        VpnTestSupport.waitWithService(app, manager::isVpnRunning);
        idle(1500);
        // The helmets' animation advances when drawn: its first and last frames end it.
        Animation helmets = main.findViewById(R.id.top_helmet_iv).getAnimation();
        // With the choreographer paused the animation does not run by itself: one frame at its
        // start and one a full duration later end it.
        helmets.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        helmets.getTransformation(SystemClock.uptimeMillis() + helmets.computeDurationHint(), new Transformation());
        idle(1300);
        // The connected layout's first child is the native ad view only after the helmets'
        // animation has ended.
        assertTrue(((ViewGroup) main.findViewById(R.id.connected_ad_layout)).getChildAt(0) instanceof NativeAdView);
    }

    @Test
    public void anEventWhileTheMainScreenIsUpGoesOutAtOnce() throws Exception {
        mainScreen();
        Thread.sleep(10000); // past the 10 s that a session lives without a screen up (real time)
        // Earlier log lines are cleared so only this event's line is looked for.
        ShadowLog.clear();
        StatsTracker.logEvent(app, "main_event");
        // The event must already be in the FlurryAgent log right after the call, with no waiting.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("main_event")));
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String button(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        // Hidden buttons give null, so a null result means the dialog offers no such button.
        return button.getVisibility() == View.VISIBLE ? button.getText().toString() : null;
    }

    /**
     * No engine answers (service starts are not delivered): the connecting progress, which
     * Robolectric's looper runs to its end at once, ends the attempt as failed.
     */
    private AlertDialog failedAttempt(Runnable start) {
        // Any looper time left over from the previous dialog is run together with this attempt,
        // and the newest dialog is taken as its result.
        start.run();
        idle(1500);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void failedAttemptsOfferRetryPromotionChangeAndFeedbackAndTheMaintenanceTip() {
        MainActivity main = mainScreen();
        View connect = main.findViewById(R.id.connect_iv);
        // The label expected on the promotion button from the second failure on.
        String promotion = "Install (AD)";

        AlertDialog first = failedAttempt(connect::performClick);
        assertEquals(app.getString(R.string.failed_dialog_message0), message(first));
        assertEquals(app.getString(R.string.failed_dialog_retry), button(first, DialogInterface.BUTTON_POSITIVE));
        // The first failure offers only retry: no negative button is visible.
        assertNull(button(first, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(manager.isConnecting());
        // The maintenance tip comes with a failure; "got it" hides it for the rest of the day.
        View tip = main.findViewById(R.id.layout_maintain);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.findViewById(R.id.tv_got_it).performClick();
        assertEquals(View.GONE, tip.getVisibility());

        // Retry connects again; the second failure adds the promotion.
        AlertDialog second = failedAttempt(() -> first.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // Each failure shows a new dialog rather than reusing the previous one.
        assertTrue(second != first);
        assertEquals(app.getString(R.string.failed_dialog_message0), message(second));
        assertEquals(promotion, button(second, DialogInterface.BUTTON_NEGATIVE));
        // After "got it" the tip stays hidden on a later failure the same day.
        assertEquals(View.GONE, tip.getVisibility());
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals("market://details?id=com.example.house.one", shadowOf(app).getNextStartedActivity().getDataString());

        // The third offers another server, for result 101.
        AlertDialog third = failedAttempt(connect::performClick);
        assertEquals(app.getString(R.string.failed_dialog_message1), message(third));
        // From the third failure the promotion moves to the positive button, and the negative one
        // offers another server.
        assertEquals(promotion, button(third, DialogInterface.BUTTON_POSITIVE));
        third.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        ShadowActivity.IntentForResult change = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServerListActivity.class.getName(), change.intent.getComponent().getClassName());
        // The server list is started for a result, with request code 101.
        assertEquals(101, change.requestCode);

        // Later ones offer another server and feedback.
        AlertDialog fourth = failedAttempt(connect::performClick);
        assertEquals(app.getString(R.string.failed_dialog_message2), message(fourth));
        assertEquals(app.getString(R.string.failed_dialog_change), button(fourth, DialogInterface.BUTTON_POSITIVE));
        assertEquals(promotion, button(fourth, DialogInterface.BUTTON_NEGATIVE));
        // From the fourth failure on, the neutral button opens the feedback screen.
        fourth.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertEquals(ACFeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
