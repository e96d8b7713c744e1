/*
 * Checks the rating flow shown after a successful connection: when the dialog is offered, what
 * high and low star clicks do, how a quick return from the store cancels a rating, and the store
 * hint screen. showAfterConnection repeats the app's own order of calls: shouldSkipRate, then
 * isRateAllowed, then createDialog, then adding the fragment. Stored ratings live in RatePrefs, so
 * assertions read the "click_star_num" and "click_star_millis" keys directly, and each test starts
 * from the defaults that RateManager.loadDefaultConfig sets in setUp.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.animation.RatePrefs;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FirebaseConfigManager.init(app, 0);
        RateManager.loadDefaultConfig();
    }

    /** What the app does after the connected animation: ask, then add the dialog to the screen. */
    private RateDialogFragment showAfterConnection(FragmentActivity activity) {
        // Either check alone stops the offer and gives null, which tests use as "not offered".
        if (RateManager.shouldSkipRate(activity, "conn_succ") || !RateManager.isRateAllowed(activity, "conn_succ")) {
            return null;
        }
        RateDialogFragment dialog = RateManager.createDialog(activity, "conn_succ");
        if (dialog != null) {
            // commitAllowingStateLoss plus a 100 ms idle attaches the fragment and creates its
            // view, so getView is ready for clicks.
            activity.getSupportFragmentManager().beginTransaction().add(dialog, "rate_conn_succ").commitAllowingStateLoss();
            idle(100);
        }
        return dialog;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void highRatingOpensTheStoreWithItsHintAndEndsTheOffers() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RateDialogFragment dialog = showAfterConnection(activity);
        assertNotNull("offered on the first successful connection", dialog);

        dialog.getView().findViewById(R.id.rate_star5_copy_iv).performClick();
        // 400 ms lets the star click's delayed work run, which starts the store page and the
        // timing page.
        idle(400);
        ShadowApplication shadowApp = shadowOf(app);
        // Most recent first: the store page, then the page that times the visit to the store.
        assertEquals("market://details?id=" + app.getPackageName(), shadowApp.getNextStartedActivity().getDataString());
        Intent data = shadowApp.getNextStartedActivity();
        assertEquals(ACDataActivity.class.getName(), data.getComponent().getClassName());
        // The timing page gets a 15-second limit, which
        // comingBackFromTheStoreTooSoonCountsAsNotRated uses to decide whether the visit counts.
        assertEquals(15, data.getIntExtra("back_seconds_limit", 0));
        assertFalse(dialog.isAdded());
        // A further 2.1 s must pass before the hint page starts, after the store and timing pages.
        idle(2100);
        assertEquals(ACRateHintActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        assertEquals(5, RatePrefs.getInt(app, "click_star_num"));
        assertNull("not offered again once rated high", showAfterConnection(activity));
    }

    @Test
    public void lowRatingTurnsToTheFeedbackPanel() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RateDialogFragment dialog = showAfterConnection(activity);
        final boolean[] feedback = {false};
        dialog.setFeedbackListener(new FeedbackListenerAdapter() {
            @Override
            public void onFeedback() {
                feedback[0] = true;
            }
        });
        View root = dialog.getView();
        root.findViewById(R.id.rate_star2_iv).performClick();
        idle(400);
        // Two stars start no activity, so the store is never opened for a low rating.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, root.findViewById(R.id.rate_feedback_panel_layout).getVisibility());

        root.findViewById(R.id.feedback_tv).performClick();
        idle(100);
        assertTrue(feedback[0]);
        assertFalse(dialog.isAdded());
        // Low stars block the dialog until 20 more tries have passed.
        assertEquals(2, RatePrefs.getInt(app, "click_star_num"));
        // After two stars, shouldSkipRate is already true on the very next check.
        assertTrue(RateManager.shouldSkipRate(activity, "conn_succ"));
    }

    @Test
    public void comingBackFromTheStoreTooSoonCountsAsNotRated() {
        Intent intent = new Intent(app, ACDataActivity.class).putExtra("back_seconds_limit", 15);
        RatePrefs.putInt(app, "click_star_num", 5);
        ActivityController<ACDataActivity> soon = Robolectric.buildActivity(ACDataActivity.class, intent).setup();
        // Pausing and coming back at once is a return well within the 15-second limit, so the
        // stored five stars drop to 0 and the page finishes.
        soon.pause().stop().restart().start();
        assertEquals(0, RatePrefs.getInt(app, "click_star_num"));
        assertTrue(soon.get().isFinishing());

        RatePrefs.putInt(app, "click_star_num", 5);
        ActivityController<ACDataActivity> late = Robolectric.buildActivity(ACDataActivity.class, intent).setup();
        // The click time is set to 16 s ago, one second past the limit, so the return that follows
        // keeps the five stars.
        RatePrefs.putLong(app, "click_star_millis", System.currentTimeMillis() - 16000);
        late.pause().stop().restart().start();
        assertEquals(5, RatePrefs.getInt(app, "click_star_num"));
    }

    @Test
    public void storeHintNamesTheAppAndCloses() {
        ACRateHintActivity hint = Robolectric.buildActivity(ACRateHintActivity.class).setup().get();
        // The toast is the rate_star_hint string formatted with the app's name, and the name must
        // not be empty.
        assertEquals(hint.getString(R.string.rate_star_hint, hint.getAppName()), ShadowToast.getTextOfLatestToast());
        assertFalse(hint.getAppName().isEmpty());
        // 3.5 s of looper time is enough for the page's delayed close to run.
        idle(3500);
        assertTrue(hint.isFinishing());
    }
}
