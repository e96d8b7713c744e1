/*
 * Shows each full-screen ad kind through AdUnit.show and opens the page it launches as a
 * Robolectric activity. showAndClose then clicks the page's close button and checks the close
 * event and whether the unit loads again. A second test reaches the Audience Network
 * interstitial's SDK listener by reflection. It checks that one network error starts a retry that
 * ends ready.
 */
package co.mellevel.lib.ad.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.admob.AdmobRewardedVideo;
import co.mellevel.lib.ad.unit.AdUnit;

import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.reward.RewardItem;
import com.mopub.mobileads.MoPubActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullAdsTest {

    /** Shows the ready unit of the placement the way the app does (AdUnit.show()) and closes its page. */
    private void showAndClose(Activity activity, String placement, String slot,
                              Class<? extends Activity> page, boolean reloads) {
        // The unit is looked up by slot after the preload, so its position in the placement does
        // not matter here.
        AdTestSupport.preload(activity, placement);
        assertTrue(slot, AdTestSupport.await(() -> AdLoader.getReadyAd(placement, slot) != null));
        AdUnit unit = AdLoader.getReadyAd(placement, slot);

        assertTrue(slot, unit.show());
        // show must have started the activity named by page. Its intent is passed on, so the page
        // gets the same extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(page, intent).setup().get();
        // Full ads stay taken while their page is up; the rewarded video has no such state.
        assertEquals(slot, !"video_admob".equals(slot), unit.isReady());

        // Each page used here has a view with android.R.id.closeButton; clicking it stands in for
        // the user closing the ad.
        shown.findViewById(android.R.id.closeButton).performClick();

        assertTrue(AdTestSupport.events().toString(), AdTestSupport.events().contains(
                "sdk100_close_" + placement + " {adPlatform=" + slot + ", isNewUser=newUser}"));
        // full_fb is passed false and must stay not ready once the looper has run. The other slots
        // must load again after closing.
        if (reloads) {
            assertTrue(slot, AdTestSupport.await(unit::isReady));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(slot, unit.isReady());
        }
    }

    @Test
    public void interstitialsShowOnTheirPagesAndCloseBack() {
        Activity activity = AdTestSupport.start();

        showAndClose(activity, "vpn_connected_full", "full_admob", AdActivity.class, true);
        showAndClose(activity, "vpn_connected_full2", "full_fb", AudienceNetworkActivity.class, false);
        showAndClose(activity, "app_return", "full_mp", MoPubActivity.class, true);
        // Index 2 of app_return is video_admob in the shipped order; the listener is set before
        // the show below.
        AdmobRewardedVideo video = (AdmobRewardedVideo) AdLoader.getReadyAds("app_return").get(2);
        List<Boolean> closes = new ArrayList<>();
        video.setRewardListener(new AdmobRewardedVideo.RewardListener() {
            @Override
            public void onRewardEarned(RewardItem reward) {
            }

            @Override
            public void onAdClosed(boolean rewarded) {
                // Records the rewarded flag of each close, so both the number of closes and the
                // flag can be checked.
                closes.add(rewarded);
            }
        });
        showAndClose(activity, "app_return", "video_admob", AdActivity.class, true);
        // The stand-in plays no video to its end: the close comes without a reward.
        assertEquals(Collections.singletonList(false), closes);
    }

    @Test
    public void aNetworkErrorRetriesTheLoadOnce() throws Exception {
        AdTestSupport.start();
        // Index 1 of vpn_connected_full is full_fb.
        FacebookFullAd unit = (FacebookFullAd) AdLoader.getReadyAds("vpn_connected_full").get(1);
        Field ad = FacebookFullAd.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        // Reads the SDK's listener from the interstitial the unit holds, so the test can call
        // onError as the SDK would.
        Field sdk = InterstitialAd.class.getDeclaredField("listener");
        sdk.setAccessible(true);
        // Starts the first attempt that the error below answers.
        unit.load();

        // The network answers the first attempt with a network error, as the Audience Network does.
        ((InterstitialAdListener) sdk.get(ad.get(unit))).onError(null, new AdError(AdError.NETWORK_ERROR_CODE));

        // Still loading right after the error means the retry began at once instead of the load
        // stopping.
        assertTrue(unit.isLoading());
        assertTrue(AdTestSupport.await(unit::isReady));
        // Once the retry succeeds, the unit is no longer loading.
        assertFalse(unit.isLoading());
    }
}
