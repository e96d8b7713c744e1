/*
 * Wraps the Google Mobile Ads rewarded video instance as an AdUnit, passing SDK callbacks on to
 * the base listener, the reward listener and the logging helpers. Every load fetches the instance
 * again and registers this object as its listener before calling loadAd. The rewarded flag is
 * reset when playback starts and set when it completes, so onAdClosed reports whether the video
 * reached its end. Closing destroys the instance and reloads at once, so a new ad is requested
 * after each showing.
 */
package co.mellevel.lib.ad.admob;

import android.content.Context;

import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.util.AdUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdmobRewardedVideo extends AdUnit implements RewardedVideoAdListener {
    private RewardedVideoAd rewardedVideoAd;
    private final String adUnitId;
    /**
     * False from video start until the completion callback; passed as-is to
     * RewardListener.onAdClosed.
     */
    private boolean rewarded;

    private RewardListener rewardListener;

    public interface RewardListener {
        void onRewardEarned(RewardItem reward);

        void onAdClosed(boolean rewarded);
    }

    public AdmobRewardedVideo(Context context, String id) {
        // Assigns the context field inherited from AdUnit; initAd, destroyAd and the log calls all
        // use it.
        this.context = context;
        this.adUnitId = id;
        initAd();
    }

    public void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    private void initAd() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
    }

    public void destroyAd() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
            rewardedVideoAd = null;
        }
    }

    @Override
    public String getSlotId() {
        return "video_admob";
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    @Override
    public void load() {
        reload();
    }

    @Override
    public boolean isLoading() {
        // Load state is not tracked, so this reports false even while a request is pending.
        return false;
    }

    // Shows the ad if it is ready; returns whether it was shown
    @Override
    public boolean show() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    @Override
    public void reload() {
        // Fetches the instance again because destroyAd may have set the field to null; without
        // this, loadAd after a close would throw a NullPointerException.
        initAd();
        // The request registers one fixed test device ID.
        rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().addTestDevice("600A73BC2DEC87F46D720AB01B5F8F63").build());
        AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (listener != null) {
            listener.onLoaded();
        }
        logLoaded(this, -1L);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        logShowDefault(this);
    }

    @Override
    public void onRewardedVideoStarted() {
        rewarded = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (rewardListener != null) {
            rewardListener.onAdClosed(rewarded);
        }
        logClose(this);
        // Destroy comes before reload so the old instance is released before the fresh one is
        // fetched and loaded.
        destroyAd();
        reload();
    }

    @Override
    public void onRewarded(RewardItem item) {
        if (rewardListener != null) {
            rewardListener.onRewardEarned(item);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        logLoadFail(this, errorCode);
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewarded = true;
    }
}
