/*
 * Checks the ad module under Robolectric. AdTestSupport.start brings it up from the shipped remote
 * config, and each test reads placements back through AdLoader. The tests cover slot order per
 * placement, preloading until units are ready, analytics events in the log, and error lock windows
 * kept in the ad preferences. They also cover device bans from remote config, the Audience Network
 * id chosen by user age, and clearAds releasing units. Every start rebuilds the placements from
 * the current preferences and config.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import co.mellevel.lib.ad.fullscreen.AdmobFullAd;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.nativead.DuNativeAdWrapper;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.util.AdUtils;

import com.duapps.ad.PlacementConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    /**
     * Every placement of the shipped config. The slot-id count and the preload test walk this
     * list, so a placement left out here goes untested.
     */
    private static final String[] PLACEMENTS = {"splash", "app_return", "vpn_connected_native",
            "vpn_connected_full", "vpn_connected_full2", "vpn_disconnected"};

    /**
     * Joins the slot ids of a placement's units in list order with commas and no spaces, for
     * example "native_fb,native_du". A placement with no units gives an empty string.
     */
    private static String slots(String placement) {
        StringBuilder slots = new StringBuilder();
        for (AdUnit unit : AdLoader.getReadyAds(placement)) {
            slots.append(slots.length() == 0 ? "" : ",").append(unit.getSlotId());
        }
        return slots.toString();
    }

    @Test
    public void startRecordsFirstLaunchAndUserKind() {
        // Drops earlier log lines, so the analytics check sees only what this start wrote.
        ShadowLog.clear();
        Application app = RuntimeEnvironment.getApplication();

        AdTestSupport.start();

        // 0 is returned when the key is missing, which would make the difference huge and fail the
        // 60 s check.
        long first = app.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE).getLong("key_first_launch_time", 0);
        assertTrue(System.currentTimeMillis() - first < 60000);
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        // User properties are read from the FirebaseAnalytics log tag. The whole log is the
        // assertion message, so a failure shows what was written.
        assertTrue(log, log.contains("ad_user=fresh") && log.contains("version_code=1") && log.contains("os_sdk_int=35"));
    }

    @Test
    public void shippedConfigBuildsThePlacementsWithEveryUnitType() {
        AdTestSupport.start();

        // Each string's order is the order of the units in getReadyAds for that placement, as the
        // shipped default_online_config lists them.
        assertEquals("native_advanced_admob,native_fb,native_home", slots("splash"));
        assertEquals("full_mp,full_home,video_admob", slots("app_return"));
        assertEquals("native_fb,native_du", slots("vpn_connected_native"));
        assertEquals("full_admob,full_fb", slots("vpn_connected_full"));
        assertEquals("native_advanced_admob,full_fb", slots("vpn_connected_full2"));
        assertEquals("native_mp,native_advanced_admob", slots("vpn_disconnected"));
        // The set drops slot ids repeated across placements; its sorting plays no part in the
        // count.
        TreeSet<String> types = new TreeSet<>();
        for (String placement : PLACEMENTS) {
            types.addAll(Arrays.asList(slots(placement).split(",")));
        }
        // The six placements name ten distinct slot ids, so each id listed above is built at least
        // once.
        assertEquals(10, types.size());
        // The DU placements go to the DU network with their Audience Network ids.
        assertEquals("fb-du-connected-native", PlacementConfig.getInstance(RuntimeEnvironment.getApplication()).getPlacementId(1001));
    }

    @Test
    public void preloadedPlacementsGiveReadyUnitsOfTheConfiguredType() {
        Activity activity = AdTestSupport.start();
        // Maps each placement to the first slot in its list, which getAd is expected to return
        // once every unit is ready.
        Map<String, String> first = new LinkedHashMap<>();
        first.put("splash", "native_advanced_admob");
        first.put("app_return", "full_mp");
        first.put("vpn_connected_native", "native_fb");
        first.put("vpn_connected_full", "full_admob");
        first.put("vpn_connected_full2", "native_advanced_admob");
        first.put("vpn_disconnected", "native_mp");

        for (final String placement : PLACEMENTS) {
            // Before any preload no unit of the placement is ready, so getAd returns null.
            assertNull(AdLoader.getAd(activity, placement));
            AdTestSupport.preload(activity, placement);
            // HomeNativeAd units are not waited on, so a placement passes once its other units are
            // ready.
            assertTrue(placement, AdTestSupport.await(() -> {
                for (AdUnit unit : AdLoader.getReadyAds(placement)) {
                    if (!(unit instanceof HomeNativeAd) && !unit.isReady()) {
                        return false;
                    }
                }
                return true;
            }));
            // With all units ready, the first unit in config order is expected, not whichever
            // finished loading first.
            assertEquals(first.get(placement), AdLoader.getAd(activity, placement).getSlotId());
        }
        // The SDKs' plain text reaches the native units; they have no images.
        FacebookNativeAd fb = (FacebookNativeAd) AdLoader.getAd(activity, "vpn_connected_native");
        assertEquals("Sample ad", fb.title);
        assertEquals("Open", fb.callToAction);
        assertNull(fb.iconUrl);
    }

    @Test
    public void loadsAndShowsAreTracked() {
        Activity activity = AdTestSupport.start();
        // Cleared after start, so the events read below come only from this load and show.
        ShadowLog.clear();

        AdTestSupport.preload(activity, "vpn_connected_full");
        // The await result is ignored; if the load never finishes, the event assertions below fail
        // instead.
        AdTestSupport.await(() -> AdLoader.getReadyAd("vpn_connected_full", "full_admob") != null);
        AdLoader.getAd(activity, "vpn_connected_full");

        String events = AdTestSupport.events().toString();
        // Event names join a prefix, the action and the placement. The parameters name the slot
        // and the user kind, newUser right after start recorded the first launch.
        assertTrue(events, events.contains("sdk100_load_vpn_connected_full {adPlatform=full_admob, isNewUser=newUser}"));
        assertTrue(events, events.contains("sdk100_loaded_vpn_connected_full {adPlatform=full_admob, isNewUser=newUser}"));
        // getAd alone is enough to log the expected show; nothing is displayed.
        assertTrue(events, events.contains("sdk100_show_expected_vpn_connected_full"));
    }

    @Test
    public void anErrorInsideItsLockWindowSkipsTheLoad() {
        Activity activity = AdTestSupport.start();
        // Lock entries are keyed by placement id and error code, with the time of the error. The
        // AdMob entry is 10 s old and the Audience Network entry 301 s old, and only the AdMob
        // unit is expected to skip its load.
        long now = System.currentTimeMillis();
        // AdMob no fill (3) locks 300 s; the Audience Network's no fill (1001) a moment ago too.
        AdUtils.getSharedPrefs(activity).edit()
                .putLong("admob-connected-full/3", now - 10000)
                .putLong("fb-connected-full/1001", now - 301000)
                .apply();

        AdTestSupport.preload(activity, "vpn_connected_full");
        // Only the Audience Network unit is waited on, since the AdMob unit is expected never to
        // get ready.
        AdTestSupport.await(() -> AdLoader.getReadyAd("vpn_connected_full", "full_fb") != null);

        List<AdUnit> units = AdLoader.getReadyAds("vpn_connected_full");
        // Units keep config order: index 0 is full_admob and index 1 is full_fb.
        AdmobFullAd admob = (AdmobFullAd) units.get(0);
        assertTrue(admob.shouldSkipLoad());
        // A skipped load leaves the unit neither loading nor ready.
        assertFalse(admob.isLoading() || admob.isReady());
        assertTrue(units.get(1) instanceof FacebookFullAd);
        assertTrue(units.get(1).isReady());
    }

    @Test
    public void bannedDevicesSkipTheirUnits() {
        // The model differs in case from the banned "phone x", and the test expects the ban to
        // match anyway.
        ShadowBuild.setModel("Test Phone X");
        Map<String, Object> bans = new HashMap<>();
        // Both bans list SDK 35, the level the first test expects in os_sdk_int; the DU ban also
        // lists the model.
        bans.put("du_ad_ban_config", "{\"ban_sdk_versions\":[35],\"ban_brands\":[],\"ban_models\":[\"phone x\"]}");
        bans.put("admob_native_ad_ban_config", "{\"ban_sdk_versions\":[35],\"excluded_brands\":[]}");
        // The defaults are set before start, so the ad module sees the bans when it builds its
        // placements.
        FirebaseRemoteConfig.getInstance().setDefaults(bans);
        try {
            Activity activity = AdTestSupport.start();
            // The banned DU slot is left out of the placement altogether.
            assertEquals("native_fb", slots("vpn_connected_native"));

            AdTestSupport.preload(activity, "vpn_disconnected");
            AdTestSupport.await(() -> AdLoader.getReadyAd("vpn_disconnected", "native_mp") != null);
            // The banned AdMob native slot gives no ready unit, while native_mp in the same
            // placement does load.
            assertNull(AdLoader.getReadyAd("vpn_disconnected", "native_advanced_admob"));
        } finally {
            // Emptied in finally because the remote config instance is shared, so later tests get
            // no bans even if an assertion above failed.
            bans.put("du_ad_ban_config", "");
            bans.put("admob_native_ad_ban_config", "");
            FirebaseRemoteConfig.getInstance().setDefaults(bans);
        }
        // A fresh start after clearing brings native_du back into the placement.
        AdTestSupport.start();
        assertEquals("native_fb,native_du", slots("vpn_connected_native"));
    }

    @Test
    public void facebookPlacementOverrideFollowsTheUserKind() {
        Application app = RuntimeEnvironment.getApplication();
        AdTestSupport.start();
        // Right after the first launch the user counts as fresh, and the first unit carries the
        // -fresh placement id.
        assertEquals("fb-connected-native-fresh", AdLoader.getReadyAds("vpn_connected_native").get(0).getPid());

        // Moves the first launch back five days (5 × 24 × 3600 × 1000 ms). The next start is then
        // expected to use the plain ids.
        app.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE).edit()
                .putLong("key_first_launch_time", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L).apply();
        AdTestSupport.start();
        assertEquals("fb-connected-native", AdLoader.getReadyAds("vpn_connected_native").get(0).getPid());
        // Index 1 of splash is the native_fb unit in the shipped order.
        assertEquals("fb-splash-native", AdLoader.getReadyAds("splash").get(1).getPid());
    }

    @Test
    public void clearingAdsReleasesThem() {
        Activity activity = AdTestSupport.start();
        AdTestSupport.preload(activity, "vpn_disconnected");
        AdTestSupport.preload(activity, "vpn_connected_native");
        // Waits for a loaded MoPub and a loaded DU unit, so clearAds is seen releasing ads that
        // hold content.
        AdTestSupport.await(() -> AdLoader.getReadyAd("vpn_disconnected", "native_mp") != null
                && AdLoader.getReadyAd("vpn_connected_native", "native_du") != null);
        MoPubNativeAd mopub = (MoPubNativeAd) AdLoader.getReadyAd("vpn_disconnected", "native_mp");
        DuNativeAdWrapper du = (DuNativeAdWrapper) AdLoader.getReadyAd("vpn_connected_native", "native_du");

        AdLoader.clearAds();

        assertFalse(mopub.isReady());
        assertFalse(du.isReady());
        // After clearAds nothing is ready, so getAd returns null as before any preload.
        assertNull(AdLoader.getAd(activity, "vpn_disconnected"));
    }
}
