/*
 * Robolectric tests drive the launch router, the privacy consent screen and the settings, about
 * and policy screens, and check which activity each action starts next through the application's
 * queue of started intents. Each test gets a StubServer on a free port in setUp, and
 * AppTestSupport points the manifest's API address at it; tearDown stops the server and clears the
 * library's and app's statics so the next test starts from a new app. Consent lives in the
 * "agree_privacy" preference, and whether the services were started shows as VpnConnectManager's
 * existing instance.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.utils.PreferenceStore;
import co.mellevel.lib.utils.SdkState;

import free.vpn.unblock.proxy.vpn.master.pro.AppTestSupport;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The start (launch router, privacy consent) and the small screens: settings, about, policy. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private AppContext app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.reset();
    }

    /**
     * Robolectric removes the intent from the queue as it is read, so each call sees only
     * activities started since the last one; null means nothing was started.
     */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherOpensConsentFirstThenTheMainScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no consent stored, the router sends the person to the consent screen and finishes
        // itself.
        Activity god = Robolectric.buildActivity(GodActivity.class, launch).setup().get();
        assertEquals(AgreePrivacyActivity.class.getName(), nextStarted());
        assertTrue(god.isFinishing());

        // The preference is set directly rather than through the consent screen, so only the
        // router's second branch is under test here.
        PrefsUtils.putBoolean(app, "agree_privacy", true);
        Robolectric.buildActivity(GodActivity.class, launch).setup();
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void consentLinksThePolicyAndAcceptStartsTheServices() throws Exception {
        AgreePrivacyActivity activity = Robolectric.buildActivity(AgreePrivacyActivity.class).setup().get();
        // Back must not dismiss the consent screen, so it cannot be skipped.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        TextView line = activity.findViewById(R.id.tv_privacy_policy);
        Spanned text = (Spanned) line.getText();
        // The policy phrase is expected as the first clickable span; its covered text must equal
        // the privacy_policy string.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(app.getString(R.string.privacy_policy),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(line);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted());

        // The services are started only once consent is given, so no manager exists before the
        // accept tap.
        assertNull(VpnConnectManager.getExistingInstance());
        activity.findViewById(R.id.tv_accept).performClick();
        assertTrue(PrefsUtils.getBoolean(app, "agree_privacy"));
        assertNotNull(VpnConnectManager.getExistingInstance());
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
        // Waits until the started services have set SdkState.vpnConnection before the test ends.
        VpnTestSupport.waitFor(() -> SdkState.vpnConnection != null);
    }

    @Test
    public void refusingClosesWithoutConsent() {
        AgreePrivacyActivity activity = Robolectric.buildActivity(AgreePrivacyActivity.class).setup().get();
        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
        // Closing stores no consent: the preference still reads false and no services were
        // started.
        assertFalse(PrefsUtils.getBoolean(app, "agree_privacy"));
        assertNull(VpnConnectManager.getExistingInstance());
    }

    @Test
    public void settingsSwitchAboutAndPolicy() {
        // The settings screen and the check below both use PreferenceStore's shared instance, so
        // it is set up first.
        PreferenceStore.init(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat notification = settings.findViewById(R.id.notification_switch);
        assertTrue(notification.isChecked());
        notification.performClick();
        // getNotificationStatus is asked with a default of true, so false here can only come from
        // the stored value written by the switch.
        assertFalse(PreferenceStore.getInstance().getNotificationStatus(true));

        settings.findViewById(R.id.about_tv).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("1.0", ((TextView) aboutActivity.findViewById(R.id.version_tv)).getText().toString());
        aboutActivity.findViewById(R.id.policy_tv).performClick();
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        WebView web = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get().findViewById(R.id.policy_web_view);
        assertNotNull(shadowOf(web).getLastLoadedUrl());
    }
}
