/*
 * Checks four rules of the VPN library under Robolectric: the notification helper's state texts
 * and traffic format, the API class AppTypeHelper returns for each app type, when
 * ConnectionInfo.checkRecord counts a user as VIP, and how VpnUtils.pickProfile chooses among
 * profiles. Some tests overwrite AppTypeDetector's static appType through reflection, and statics
 * persist across tests in the sandbox. tearDown therefore puts NotFound back after every test.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.DefaultServerApi;
import co.mellevel.lib.helper.ProServerHelper;
import co.mellevel.lib.helper.UserServerApi;
import co.mellevel.lib.helper.UserStatusServerApi;
import co.mellevel.lib.helper.VpnNotificationHelper;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.utils.VpnUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {
    @After
    public void tearDown() {
        // Undoes the flavour that appTypeChoosesTheApiFlavour writes. Without it, a later test
        // reading getAppType or calling getApiService would see a leftover type such as Monster.
        ReflectionHelpers.setStaticField(AppTypeDetector.class, "appType", AppTypeDetector.AppType.NotFound);
    }

    @Test
    public void notificationTextsComeFromTheStateStrings() {
        Application app = RuntimeEnvironment.getApplication();
        VpnNotificationHelper helper = new VpnNotificationHelper();
        // The two arrays are paired by index: expected[i] is the text for states[i]. Both must
        // keep the same length and order; for example, code 5 must give "Connecting…".
        String[] expected = {"Disconnected", "Connecting…", "Authenticating…", "Getting configuration…",
                "Connected", "Waiting for the server…", "Starting…"};
        int[] states = {0, 5, 6, 7, 8, 10, 3};
        for (int i = 0; i < states.length; i++) {
            assertEquals(expected[i], helper.getStatusText(app, states[i]));
        }
        // 1536 is 1.5 × 1024, so the expected "1.5 KB" means the formatter counts 1024 bytes to
        // the kilobyte and keeps one decimal.
        assertEquals("1.5 KB", VpnNotificationHelper.formatTraffic(1536, false));
    }

    @Test
    public void appTypeChoosesTheApiFlavour() throws Exception {
        // Initializes the detector from the test application, so the code read next is the one
        // this build reports.
        AppTypeDetector.initialize(RuntimeEnvironment.getApplication());
        assertEquals(101, AppTypeDetector.getAppType().getCode());
        // Each row pairs an app type with the exact class getApiService must return. assertSame on
        // the Class compares identity, so returning a subclass would fail.
        Object[][] flavours = {{AppTypeDetector.AppType.Pro, UserServerApi.class},
                {AppTypeDetector.AppType.Snap, ProServerHelper.class},
                {AppTypeDetector.AppType.Robot, DefaultServerApi.class},
                {AppTypeDetector.AppType.Monster, UserStatusServerApi.class}};
        for (Object[] flavour : flavours) {
            // Writes the private static directly instead of calling initialize, so every flavour
            // can be tried with the same application.
            ReflectionHelpers.setStaticField(AppTypeDetector.class, "appType", flavour[0]);
            assertSame(flavour[1], AppTypeHelper.getApiService().getClass());
        }
        ReflectionHelpers.setStaticField(AppTypeDetector.class, "appType", AppTypeDetector.AppType.NotFound);
        // With NotFound, getApiService is expected to throw AppTypeNotFoundException. If it
        // returns instead, the next line fails the test.
        try {
            AppTypeHelper.getApiService();
            throw new AssertionError("no app type must not pick an API");
        } catch (AppTypeNotFoundException expected) {
            // no user is VIP without an API that says so
            ConnectionInfo info = new ConnectionInfo();
            info.setMembership(new Membership());
            assertFalse(info.checkRecord());
        }
    }

    @Test
    public void vipNeedsRemainingTimeOrAnUnexpiredMembership() {
        AppTypeDetector.initialize(RuntimeEnvironment.getApplication());
        ConnectionInfo info = new ConnectionInfo();
        // With no membership at all, checkRecord answers false and does not throw.
        assertFalse(info.checkRecord());
        Membership membership = new Membership();
        info.setMembership(membership);
        assertFalse(info.checkRecord());
        // Any positive remaining time is enough on its own; 1000 is just a positive amount.
        membership.setRemainTime(1000);
        assertTrue(info.checkRecord());
        // Remaining time goes back to 0, so only the expiry and auto-renew fields decide the next
        // result.
        membership.setRemainTime(0);
        membership.setExpireTime(-1);
        membership.setAutoRenewing(true);
        // an auto-renewing membership has two days of grace
        assertTrue(info.checkRecord());
    }

    @Test
    public void picksProfilesByPlanCountryAndArea() {
        // Two free profiles in different areas of one country, plus a VIP one sharing Osaka. Each
        // call below shows whether plan, country or area decided the pick.
        VpnProfile tokyo = profile("JP", "Japan", "Tokyo", PlanType.FREE);
        VpnProfile osaka = profile("JP", "Japan", "Osaka", PlanType.FREE);
        VpnProfile vipOsaka = profile("JP", "Japan", "Osaka", PlanType.VIP);
        List<VpnProfile> profiles = Arrays.asList(tokyo, osaka, vipOsaka);

        // osaka and vipOsaka share country and area, and only the FREE one comes back, so the plan
        // filters the list.
        assertSame(osaka, VpnUtils.pickProfile(PlanType.FREE, "Japan", "Osaka", profiles, 0, false));
        // The country may be given as the lower-case flag code, and an empty area accepts any area
        // of that country.
        assertSame(vipOsaka, VpnUtils.pickProfile(PlanType.VIP, "jp", "", profiles, 0, false));
        // With no country or area, the first FREE profile in list order is expected, here tokyo.
        assertSame(tokyo, VpnUtils.pickProfile(PlanType.FREE, "", "", profiles, 0, false));
        // No profile is in Kyoto and the last argument is false, so null comes back rather than
        // another area.
        assertNull(VpnUtils.pickProfile(PlanType.FREE, "Japan", "Kyoto", profiles, 0, false));
        // another area of the same country will do when asked
        assertSame(osaka, VpnUtils.pickProfile(PlanType.FREE, "Japan", "Kyoto", profiles, 1, true));
    }

    /**
     * Sets only flag, country, area and plan. The flag carries the country code that pickProfile
     * is expected to match, as the "jp" call shows.
     */
    private static VpnProfile profile(String code, String country, String area, PlanType plan) {
        VpnProfile profile = new VpnProfile();
        profile.setFlag(code);
        profile.setCountry(country);
        profile.setArea(area);
        profile.setPlanType(plan);
        return profile;
    }
}
