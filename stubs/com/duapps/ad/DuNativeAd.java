/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A native ad: a load of a placement that
 * DuAdNetwork.init() registered answers loaded with plain title, description and call to action and
 * no images (any other placement answers an error); registered views report clicks; destory()
 * (sic) releases.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A load posts to the main looper and succeeds only for ids PlacementConfig holds. Text getters
 * then give fixed strings, images stay null and ratings zero. The cache size argument is ignored.
 */
public class DuNativeAd {
    private final Context context;
    private final int pid;
    private DuAdListener listener;
    private boolean loaded;
    private final List<View> registered = new ArrayList<>();

    public DuNativeAd(Context context, int pid, int cacheSize) {
        this.context = context;
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = PlacementConfig.getInstance(context).getPlacementIds().contains(pid);
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(DuNativeAd.this);
                } else {
                    listener.onError(DuNativeAd.this, new AdError(1001, "placement " + pid + " not initialized"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getTitle() {
        return loaded ? "Sample ad" : null;
    }

    public String getShortDesc() {
        return loaded ? "DU stand-in ad " + pid : null;
    }

    public String getCallToAction() {
        return loaded ? "Open" : null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public float getRatings() {
        return 0f;
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    /**
     * Earlier registrations are dropped first, so only the latest views forward clicks.
     */
    public void registerViewForInteraction(View container, List<View> views) {
        unregisterView();
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(DuNativeAd.this);
                    }
                }
            });
            registered.add(view);
        }
    }

    public void unregisterView() {
        for (View view : registered) {
            view.setOnClickListener(null);
        }
        registered.clear();
    }

    public void destory() {
        unregisterView();
        loaded = false;
        listener = null;
    }
}
