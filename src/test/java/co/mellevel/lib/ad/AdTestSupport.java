/*
 * Shared setup for the ad tests. start initializes analytics and remote config, resets
 * AdConfigLoader's singleton and reinitializes it, registers the Facebook app package as
 * installed, creates an activity and rebuilds AdLoader's placements. preload asks AdLoader to load
 * a placement's units. await idles the main looper until a condition holds, and events reads back
 * the FlurryAgent log lines.
 */
package co.mellevel.lib.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.stats.StatsTracker;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the ad module as the app does and waits for the ads' answers. */
public final class AdTestSupport {
    private AdTestSupport() {
    }

    /** Analytics, remote config defaults, the ad module (as at a process start) and the placements. */
    public static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Analytics are set up before the ad module, whose loads and shows log events.
        StatsTracker.initialize(app);
        StatsTracker.initFlurry(app, "test-key");
        FirebaseApp.initializeApp(app);
        FirebaseConfigManager.init(app, R.xml.default_online_config);
        try {
            // AdConfigLoader keeps a static instance; clearing it makes init run again as at a new
            // process start.
            Field instance = AdConfigLoader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The preference file and key holding the first launch time, the same ones AdLoaderTest
        // reads and rewrites.
        AdConfigLoader.init(app, "master_sharepreference", "key_first_launch_time");
        install("com.facebook.katana");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Releases units left from an earlier start before initAds builds new ones for this
        // activity.
        AdLoader.clearAds();
        AdLoader.initAds(activity, null, false);
        return activity;
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void preload(Activity activity, String placement) {
        new AdLoader.Builder(activity).setPlacement(placement).build().load();
    }

    /** Runs posted work and lets background threads go on until the condition holds (5 s at most). */
    public static boolean await(BooleanSupplier condition) {
        // 250 passes with a 20 ms sleep make roughly the 5 s limit; the time spent idling adds to
        // it.
        for (int i = 0; i < 250; i++) {
            // idle runs the tasks due now without advancing the looper clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on polling.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Analytics events logged so far, as "name {params}". */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        // Only the FlurryAgent tag is read, and each message is taken as it is.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            events.add(item.msg);
        }
        return events;
    }
}
