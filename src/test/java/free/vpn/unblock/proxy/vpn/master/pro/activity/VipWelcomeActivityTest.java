/*
 * Checks the VIP welcome screen: its bottom bar is hidden, the header starts invisible and becomes
 * visible after 100 ms of looper time with an animation on the background, and tapping the
 * background finishes the activity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VipWelcomeActivityTest {

    @Test
    public void welcomeAnimatesWithoutTheBottomBarAndClosesOnTap() {
        ActivityController<VipWelcomeActivity> controller = Robolectric.buildActivity(VipWelcomeActivity.class).setup();
        VipWelcomeActivity activity = controller.get();
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        View header = activity.findViewById(R.id.vip_welcome_header_iv);
        assertEquals(View.INVISIBLE, header.getVisibility());

        // The header's reveal is posted with a delay, so it only shows once the clock has moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, header.getVisibility());
        assertNotNull(activity.findViewById(R.id.vip_welcome_bg_iv).getAnimation());

        // Finishing is checked right after the click, with no looper time in between.
        activity.findViewById(R.id.vip_welcome_bg_iv).performClick();
        assertTrue(activity.isFinishing());
    }
}
