/*
 * Adapts a Du native ad to NativeAdBase. createAd builds a fresh SDK object for the placement id,
 * and load asks it for an ad. On success, its callback copies the text fields and starts the icon
 * and image downloads. Callers attach their own layout through registerView or registerViews, and
 * the SDK then tracks clicks and impressions on it. The shared loading flag, timestamps and
 * bitmaps are reset every time a new SDK object is made.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stats.StatsTracker;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;

import java.util.List;

import org.json.JSONArray;

/**
 * 原生广告
 */

public class DuNativeAdWrapper extends NativeAdBase {
    private JSONArray extras;
    private int placementId;
    private DuNativeAd duNativeAd;

    public DuNativeAdWrapper(Context context, int pid) {
        this.context = context;
        this.placementId = pid;
    }

    /**
     * Tears down any previous SDK object before making a new one, so its listener cannot deliver
     * results into the reset state. A thrown exception is logged only when it has a non-empty
     * message.
     */
    private void createAd() {
        try {
            if (duNativeAd != null) {
                duNativeAd.unregisterView();
                duNativeAd.setMobulaAdListener(null);
                duNativeAd.destory();
            }
            loadStartTime = loadedTime = 0;
            iconBitmap = null;
            imageBitmap = null;
            iconListener = null;
            imageListener = null;
            duNativeAd = new DuNativeAd(context, placementId, 1);
            duNativeAd.setMobulaAdListener(adListener);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatsTracker.logEventWithParam(context, "sdk100_du_native_ad_init_exception", e.getMessage());
            }
        }
    }

    public void setExtras(JSONArray extras) {
        this.extras = extras;
    }

    public JSONArray getExtras() {
        return extras;
    }

    @Override
    public String getPid() {
        return String.valueOf(placementId);
    }

    /**
     * Volatile because the SDK callbacks that clear it may run on a different thread from load.
     */
    private volatile boolean loading = false;

    /**
     * This instance field initialiser runs before the constructor body, so the listener exists by
     * the time createAd attaches it.
     */
    private DuAdListener adListener = new DuAdListener() {
        @Override
        public void onError(DuNativeAd duNativeAd, AdError error) {
            logLoadFail(DuNativeAdWrapper.this, error.getErrorCode());
            loading = false;
            if (listener != null) {
                listener.onLoadFail();
            }
            loadNextSerial();
        }

        @Override
        public void onAdLoaded(DuNativeAd duNativeAd) {
            loadedTime = System.currentTimeMillis();
            // The logged duration is the time in milliseconds between the load request and this
            // callback.
            logLoaded(DuNativeAdWrapper.this, loadedTime - loadStartTime);

            loading = false;
            // The old bitmaps are cleared before bindAdFields starts new downloads, so stale
            // images are never paired with new text.
            iconBitmap = null;
            imageBitmap = null;
            bindAdFields();

            if (listener != null) {
                listener.onLoaded();
            }
        }

        @Override
        public void onClick(DuNativeAd duNativeAd) {
            logClick(DuNativeAdWrapper.this);
            if (listener != null) {
                listener.onClick();
            }
        }
    };

    @Override
    public void load() {
        // A missing or expired SDK object is replaced before loading; after an expiry, createAd
        // also resets the timestamps.
        if (duNativeAd == null) {
            createAd();
        }
        if (isExpired()) {
            createAd();
        }
        try {
            if (duNativeAd != null) {
                duNativeAd.load();
                // loading and the start time are set only once the SDK call returns without
                // throwing.
                loading = true;
                AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
                loadStartTime = System.currentTimeMillis();
                loadedTime = 0;
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatsTracker.logEventWithParam(context, "sdk100_du_native_ad_load_exception", e.getMessage());
            }
            loading = false;
        }
    }

    @Override
    public boolean isReady() {
        return duNativeAd != null && duNativeAd.isAdLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerView(View containerView) {
        if (duNativeAd != null) {
            logShowDefault(this);
            duNativeAd.registerViewForInteraction(containerView);
        }
    }

    @Override
    public void registerViews(View containerView, List<View> viewList) {
        if (duNativeAd != null) {
            logShowDefault(this);
            duNativeAd.registerViewForInteraction(containerView, viewList);
        }
    }

    @Override
    public void unregisterView() {
        if (duNativeAd != null) {
            duNativeAd.unregisterView();
        }
    }

    @Override
    public void reload() {
        // Always builds a new SDK object, even when the current one is still valid.
        createAd();
        load();
    }

    private void bindAdFields() {
        // Copies the loaded ad's text and URLs into the shared base fields, then starts both image
        // downloads; empty URLs make these downloads no-ops.
        title = duNativeAd.getTitle();
        shortDesc = duNativeAd.getShortDesc();
        callToAction = duNativeAd.getCallToAction();
        iconUrl = duNativeAd.getIconUrl();
        imageUrl = duNativeAd.getImageUrl();
        rating = duNativeAd.getRatings();

        loadIconBitmap();
        loadImageBitmap();
    }

    @Override
    public String getSlotId() {
        return "native_du";
    }

    @Override
    public boolean show() {
        return false;
    }

    public void destroyAd() {
        if (duNativeAd != null) {
            duNativeAd.destory();
        }
    }
}
