package com.duapps.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import co.mellevel.lib.ad.AdTestSupport;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DuAdsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sdkPartsLoadAndHandOutAdsOnTheStandIns() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // One native placement, 1001, with one Facebook id. Every loader below uses this pid.
        DuAdNetwork.init(app, "{\"native\":[{\"pid\":1001,\"fbids\":[\"fb-du\"]}]}");

        AdManager.getInstance(app).loadIfDue();
        // A load that runs records its time, so the last load time is no longer 0.
        assertTrue(AppConfig.getLastLoadTime(app) > 0);

        // Asks for a cache of 3. One getAd takes an ad out, which leaves 2.
        CachedAdLoader loader = new CachedAdLoader(app, 1001, 0L, 3, null);
        loader.requestAds(true);
        assertEquals(3, loader.getCachedCount());
        assertTrue(loader.getAd() instanceof AdContainer);
        assertEquals(2, loader.getCachedCount());

        CachedNativeAdProvider cached = new CachedNativeAdProvider(app, 1001, 0L, 4, (byte) 0);
        // getAds hands out all four cached ads at once, which leaves the count at 0.
        cached.load(true);
        List<NativeAd> ads = (List<NativeAd>) cached.getAds();
        assertEquals(4, ads.size());
        assertEquals(0, cached.getCount());

        FacebookNativeAdProvider facebook = new FacebookNativeAdProvider(app, 1001, 0L, 2, (byte) 0);
        facebook.load(true);
        // The Facebook provider fills asynchronously, so the test polls until two ads are cached.
        assertTrue(AdTestSupport.await(() -> facebook.getCount() == 2));
        ads = (List<NativeAd>) facebook.getAds();
        assertEquals("Sample ad", ads.get(0).getAdTitle());
    }

    @Test
    public void installCallbackReceiverIsRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        // The explicit package limits the query to this app's manifest.
        Intent install = new Intent("com.duapps.ad.ACTION_INSTALL").setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(install, 0);
        assertEquals(1, receivers.size());
        assertEquals("co.mellevel.lib.vip.receiver.DuappsAdReceiver", receivers.get(0).activityInfo.name);
    }
}
