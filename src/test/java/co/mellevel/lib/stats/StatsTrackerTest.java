/*
 * Checks that StatsTracker, called with no session yet, writes both of two events through the same
 * StatsDatabase instance instead of opening a new one for each event.
 */
package co.mellevel.lib.stats;

import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatsTrackerTest {

    @Test
    public void eventsOutsideASessionAreKeptInOneOpenDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the private static session time by reflection, so the first logEvent runs as if no
        // session has ever started.
        ReflectionHelpers.setStaticField(StatsTracker.class, "lastSessionTime", -1L); // no session yet
        StatsTracker.logEvent(app, "first");
        StatsDatabase database = StatsDatabase.getInstance();
        StatsTracker.logEvent(app, "second");
        assertSame(database, StatsDatabase.getInstance());
    }
}
