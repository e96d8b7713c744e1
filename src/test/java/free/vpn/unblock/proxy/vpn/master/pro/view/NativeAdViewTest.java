/*
 * Loads sample native ads through the ad library's test support and checks how they bind into a
 * NativeAdView, into the full-page ad activity and into the splash layout. ready() preloads a
 * placement and waits until the named slot holds an ad, failing with the slot's name if none
 * arrives. A click is judged by the logged click event, the call-to-action giving way to a
 * progress view, and the ad loading again. The full page is opened from the intent its start
 * helper queues or from an explicit placement extra. It is expected to finish once the user comes
 * back after clicking through.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.nativead.AdMobNativeAd;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {

    private static NativeAdBase ready(Activity activity, String placement, String slot) {
        AdTestSupport.preload(activity, placement);
        assertTrue(slot, AdTestSupport.await(() -> AdLoader.getReadyAd(placement, slot) != null));
        // The ad is fetched again after the wait and cast, so a slot holding another ad kind
        // throws here.
        return (NativeAdBase) AdLoader.getReadyAd(placement, slot);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int resource(ImageView view) {
        // The resource id the image's drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static FullNativeAdActivity openPage(Activity activity, String placement) {
        FullNativeAdActivity.start(activity, placement);
        // start queues its intent on the application, and the page is built from it so it carries
        // the placement.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FullNativeAdActivity.class, intent).setup().get();
    }

    @Test
    public void nativeAdsBindIntoTheViewAndReloadWhenClicked() {
        Activity activity = AdTestSupport.start();
        // Each pair is a placement name and then a slot name.
        String[][] units = {{"vpn_connected_native", "native_fb"}, {"vpn_connected_native", "native_du"},
                {"vpn_disconnected", "native_mp"}};
        for (String[] unit : units) {
            NativeAdBase ad = ready(activity, unit[0], unit[1]);
            NativeAdView view = new NativeAdView(activity);
            view.inflateLayout(R.layout.layout_native_ad_view);
            view.bindAd(unit[0], ad);

            assertEquals("Sample ad", text(view, R.id.ad_headline));
            assertEquals("Open", text(view, R.id.ad_call_to_action));
            assertEquals(R.drawable.ad_load_icon, resource((ImageView) view.findViewById(R.id.ad_icon)));
            // The click target depends on the slot: the call-to-action for "native_fb", the whole
            // ad layout for the others.
            View target = "native_fb".equals(unit[1]) ? view.findViewById(R.id.ad_call_to_action) : view.findViewById(R.id.layout_native_ad);
            target.performClick();

            // The event text joins placement and slot, e.g. "sdk100_click_vpn_connected_native
            // {adPlatform=native_fb, isNewUser=newUser}" for the first pair.
            assertTrue(AdTestSupport.events().contains("sdk100_click_" + unit[0] + " {adPlatform=" + unit[1] + ", isNewUser=newUser}"));
            assertEquals(View.INVISIBLE, view.findViewById(R.id.ad_call_to_action).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.progressForwarding).getVisibility());
            assertTrue(unit[1], ad.isLoading());
        }
        // The Audience Network ad carries its AdChoices mark.
        NativeAdView view = new NativeAdView(activity);
        view.inflateLayout(R.layout.layout_native_ad_view);
        // Bound with an empty placement name; the choice container should then hold exactly one
        // mark view.
        view.bindAd("", ready(activity, "vpn_connected_native", "native_fb"));
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.layout_native_ad_choice)).getChildCount());

        AdMobNativeAd admob = (AdMobNativeAd) ready(activity, "vpn_disconnected", "native_advanced_admob");
        // The AdMob ad renders its own layout into the view, so its fields are read under
        // admobRootView.
        view.bindAd("disconnect", admob);
        View rendered = view.findViewById(R.id.admobRootView);
        assertEquals("Sample ad", text(rendered, R.id.ad_headline));
        rendered.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals(View.VISIBLE, rendered.findViewById(R.id.progressForwarding).getVisibility());
    }

    @Test
    public void fullNativeAdPageShowsAReadyAdAndFinishesAfterItsClick() {
        Activity activity = AdTestSupport.start();
        ready(activity, "vpn_connected_native", "native_fb");
        FullNativeAdActivity page = openPage(activity, "vpn_connected_native");
        assertEquals("Sample ad", text(page.getWindow().getDecorView(), R.id.textViewAppName));
        assertEquals(R.drawable.ad_load_icon, resource((ImageView) page.findViewById(R.id.imageViewAdIcon)));
        assertEquals(R.drawable.native_ad_default_image, resource((ImageView) page.findViewById(R.id.imageViewAdPic)));
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.adChoiceLayout)).getChildCount());
        page.findViewById(R.id.textViewAction).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.textViewAction).getVisibility());

        AdMobNativeAd admob = (AdMobNativeAd) ready(activity, "vpn_connected_full2", "native_advanced_admob");
        ActivityController<FullNativeAdActivity> controller = Robolectric.buildActivity(FullNativeAdActivity.class,
                new Intent(activity, FullNativeAdActivity.class).putExtra("placement_name", "vpn_connected_full2")).setup();
        View rendered = controller.get().findViewById(R.id.admobRootView);
        assertEquals("Open", text(rendered, R.id.ad_call_to_action));
        rendered.findViewById(R.id.ad_call_to_action).performClick();
        // Leaving the app for the clicked ad reloads the unit; back on the page, nothing else is ready.
        assertTrue(admob.isLoading());
        // Pause then resume imitates leaving for the ad and coming back; with nothing else ready,
        // the page finishes.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void splashRendersTheAdMobLayoutAndTheMoPubPrivacyIcon() {
        Activity activity = AdTestSupport.start();
        AdMobNativeAd admob = (AdMobNativeAd) ready(activity, "splash", "native_advanced_admob");
        FrameLayout container = new FrameLayout(activity);
        // In the splash layout the progress view stays hidden after rendering.
        admob.renderInto(container, R.layout.layout_splash_admob_ad);
        assertNotNull(container.findViewById(R.id.admobRootView));
        assertEquals(View.GONE, container.findViewById(R.id.progressForwarding).getVisibility());

        MoPubNativeAd mopub = (MoPubNativeAd) ready(activity, "vpn_disconnected", "native_mp");
        FrameLayout choice = new FrameLayout(activity);
        mopub.addPrivacyIcon(choice);
        View icon = choice.findViewById(R.id.mopubPrivacyIcon);
        assertNotNull(((ImageView) icon).getDrawable());
        icon.performClick();
        // Clicking the privacy icon starts no activity through the application's queue.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
