/*
 * Tests the house ads, native and full units fed from promotions in the shipped config, with
 * images served by a StubServer started once for the class. setShown writes show counts and the
 * last show time into the ad.prefs preferences, which decide the promotion picked. The tests
 * follow a native house ad through download, file cache, show counting and store click, then check
 * the show limit and the house interstitial page. They also cover ImageLoader's success and
 * failure paths and PromotionPicker skipping installed apps.
 */
package co.mellevel.lib.ad.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.image.BitmapCallback;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.util.PromotionPicker;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * Shared by every test in the class; started in startServer and stopped in stopServer.
     */
    private static StubServer server;

    /** The house-ad images come from the stub server's port; another run on this machine may hold it a while. */
    @BeforeClass
    public static void startServer() throws Exception {
        // After the first try, retries every 500 ms up to 120 times, about a minute, then rethrows
        // the last BindException.
        for (int i = 0; ; i++) {
            try {
                server = new StubServer(StubServer.DEFAULT_PORT);
                server.start();
                return;
            } catch (BindException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void setShown(String contentId, int times) {
        // Writes the last show time and the item's count together; the file name and keys match
        // those the house units read.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad.prefs", 0).edit()
                .putLong("pref_home_ad_show_time", System.currentTimeMillis()).putInt(contentId, times).apply();
    }

    private static HomeNativeAd splashHouseAd() {
        // Index 2 of splash is native_home in the shipped order.
        return (HomeNativeAd) AdLoader.getReadyAds("splash").get(2);
    }

    @Test
    public void houseAdIsDownloadedCachedCountedAndOpensTheStore() {
        Activity activity = AdTestSupport.start();
        // house_2 is set to 2 shows, so house_1 is the item picked here.
        setShown("house_2", 2);
        AdTestSupport.preload(activity, "splash");
        HomeNativeAd ad = splashHouseAd();
        assertTrue(AdTestSupport.await(ad::isReady));

        assertEquals("House app one", ad.title);
        // 48 and 320 are the widths of the icon and the image the server sends.
        assertEquals(48, ad.iconBitmap.getWidth());
        assertEquals(320, ad.imageBitmap.getWidth());
        // Images are cached under cacheDir/pic as <id>_icon.png and <id>_image.png. The files may
        // be written after the bitmaps arrive, hence the second wait.
        File pic = new File(activity.getCacheDir(), "pic");
        assertTrue(AdTestSupport.await(() -> new File(pic, "house_1_icon.png").length() > 0 && new File(pic, "house_1_image.png").length() > 0));

        View view = new View(activity);
        // Registering the view counts one show for house_1, up from 0, since only house_2 had a
        // count.
        ad.registerView(view);
        assertEquals(1, activity.getSharedPreferences("ad.prefs", 0).getInt("house_1", 0));
        // The click opens the store page for the item's package through a market URI and logs a
        // click event.
        view.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.house.one", store.getDataString());
        assertTrue(AdTestSupport.events().toString().contains("sdk1011_home_app_click"));
    }

    @Test
    public void houseAdPastItsShowLimitIsNotPicked() {
        Activity activity = AdTestSupport.start();
        // With both items at 2 shows none can be picked, so loading ends with the unit not ready
        // and no title.
        setShown("house_1", 2);
        setShown("house_2", 2);
        AdTestSupport.preload(activity, "splash");
        HomeNativeAd ad = splashHouseAd();
        assertTrue(AdTestSupport.await(() -> !ad.isLoading()));
        assertFalse(ad.isReady());
        assertNull(ad.title);

        // Lowering house_2 to 1 makes it pickable again; reload starts a new load on the same
        // unit.
        setShown("house_2", 1);
        ad.reload();
        assertTrue(AdTestSupport.await(ad::isReady));
        assertEquals("House app two", ad.title);
        // This item opens the store by its package name.
        View view = new View(activity);
        ad.registerView(view);
        view.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.house.two", store.getDataString());
    }

    @Test
    public void houseInterstitialShowsOnItsPageUntilClosed() {
        Activity activity = AdTestSupport.start();
        AdTestSupport.preload(activity, "app_return");
        assertTrue(AdTestSupport.await(() -> AdLoader.getReadyAd("app_return", "full_home") != null));
        HomeFullAd ad = (HomeFullAd) AdLoader.getReadyAd("app_return", "full_home");

        assertTrue(ad.show());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // show starts the house page with the placement in the ad_placement extra.
        assertEquals("app_return", intent.getStringExtra("ad_placement"));
        HomeAdActivity page = Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get();
        assertEquals(ad.title, ((TextView) page.findViewById(R.id.textViewAppName)).getText().toString());
        ImageView pic = page.findViewById(R.id.imageViewAdPic);
        assertNotNull(pic.getDrawable());
        // An exact 320 px width with an unspecified height leaves the measured height to the
        // picture's proportions.
        pic.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(167, pic.getMeasuredHeight()); // the picture keeps its width / height ratio
        // The unit stays taken while its page is open.
        assertTrue(ad.isReady());

        page.findViewById(R.id.closeAdImageView).performClick();

        // Closing the page releases the unit, so it is not ready and its title is cleared.
        assertFalse(ad.isReady());
        assertNull(ad.title);
    }

    @Test
    public void imageLoaderFetchesBitmapsAndReportsFailures() {
        Application app = RuntimeEnvironment.getApplication();
        // Holds the Bitmap or the Exception from whichever callback ran; null means no answer yet.
        AtomicReference<Object> result = new AtomicReference<>();
        BitmapCallback callback = new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                result.set(bitmap);
            }

            @Override
            public void onLoadFailed(Exception exception) {
                result.set(exception);
            }
        };

        ImageLoader.loadBitmap(app, "http://127.0.0.1:18321/ads/image.png", callback);
        assertTrue(AdTestSupport.await(() -> result.get() != null));
        assertEquals(168, ((Bitmap) result.get()).getHeight());

        // Cleared so the wait below sees only the second call's answer.
        result.set(null);
        // The server has no such path, so this call must end in onLoadFailed.
        ImageLoader.loadBitmap(app, "http://127.0.0.1:18321/ads/missing.png", callback);
        assertTrue(AdTestSupport.await(() -> result.get() != null));
        assertTrue(result.get() instanceof Exception);

        ImageView view = new ImageView(app);
        ImageLoader.loadImage(app, "http://127.0.0.1:18321/ads/icon.png", view, R.drawable.ad_load_icon);
        // Right after loadImage the view shows the placeholder R.drawable.ad_load_icon, before any
        // download has arrived.
        assertEquals(R.drawable.ad_load_icon, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void promotionSkipsInstalledApps() {
        AdTestSupport.start();
        // With only the Facebook package installed, house one is the promotion picked, along with
        // its button text.
        JSONObject promotion = PromotionPicker.pickPromotion(RuntimeEnvironment.getApplication());
        assertEquals("com.example.house.one", promotion.optString("app_pkg_name"));
        assertEquals("Install", promotion.optString("btn_action"));

        AdTestSupport.install("com.example.house.one");
        // Once its package is installed, no promotion is returned at all.
        assertNull(PromotionPicker.pickPromotion(RuntimeEnvironment.getApplication()));
    }
}
