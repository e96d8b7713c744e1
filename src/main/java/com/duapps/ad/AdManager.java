/*
 * Decides when to request ads and handles the ads a request returns. A lazily built singleton
 * keeps the application context and adKindMap, which maps ad keys to placement kinds. loadIfDue
 * compares the stored last-load time with the configured interval and, once the load is due and
 * the network is usable, asks AdRequester for the first placement id. AdResponseCallback takes a
 * response, caches preloadable items whose kind suits their placement, notifies its listener and
 * reports every item.
 */
package com.duapps.ad;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 这是SDK的核心类
 * load广告：去网络请求广告
 * 检查是否需要load：判断load策略去决定是否请求广告
 *
 */
public class AdManager {
    private static final String TAG = "bl";
    private static volatile AdManager instance;
    private EmptyCallback emptyCallback = new EmptyCallback();
    private AdCache cacheStore;

    public Context context;
    /**
     * Read by onResult under a lock on the map itself; any code that writes it needs that same
     * lock.
     */
    public HashMap<String, Integer> adKindMap = new HashMap<>();

    private AdManager(Context context) {
        this.context = context;
        this.cacheStore = new AdCache(this.context);
    }

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    // Only the application context of the first caller is kept; contexts passed on
                    // later calls are ignored.
                    instance = new AdManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 按加载间隔判断是否到了请求广告的时间，到了则为第一个广告位请求广告
     */
    public final void loadIfDue() {
        long gap = AppConfig.getLoadInterval(this.context);
        if (gap == 0) {
            return;
        }
        long last = AppConfig.getLastLoadTime(this.context);
        long next = 0;
        long now = System.currentTimeMillis();
        long diff = now - last;
        // A negative diff means the clock now reads earlier than the stored time; that case only
        // resets the stored time, which restarts the wait.
        if (diff < 0) {
            next = -1;
        } else if (diff <= gap) {
            // Only -1 and 0 matter below, so a positive wait does nothing, and diff equal to gap
            // also gives 0. Example: a gap of 60000 with the last load 70000 ms ago gives 0 and
            // loads.
            next = gap - diff;
        } else {
            next = 0;
        }

        if (next == -1) {
            AppConfig.saveLoadTime(this.context);
        } else if (next == 0 && CommonUtils.isNetworkAvailable(this.context)) {
            // 能去拉取广告了,请求广告
            AppConfig.saveLoadTime(this.context);
            // The time is saved before the request, so a failed request still waits a full
            // interval; only the first placement id is requested, and nothing is requested if
            // there are no ids.
            Iterator<Integer> placementIds = PlacementConfig.getInstance(context).getPlacementIds().iterator();
            if (placementIds.hasNext()) {
                // EmptyCallback discards the outcome of this load.
                AdRequester.getInstance(this.context).load(placementIds.next().intValue(), this.emptyCallback, null, 0);
            }
        }
    }

    /**
     * 结果回调，广告请求与预加载一并处理
     */
    public final class AdResponseCallback implements AdCallback {
        private LoadListener listener;

        public AdResponseCallback(LoadListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onStart() {}

        /**
         * Errors are dropped, so the listener hears only about ads that were saved.
         */
        @Override
        public final void onError(int errorCode, String errorMsg) {}

        @Override
        public final void onResult(int status, Object obj) {
            // An obj that is not an AdResponse throws ClassCastException.
            AdResponse response = (AdResponse) obj;
            List<AdInfo> adList = response.ads;

            int adSize = adList.size();
            // An empty list is reported under "999" with the request id, and nothing is cached.
            if (adSize == 0) {
                AdReporter.report(context, "999", response.requestId);
            } else {
                if (adSize > 0) {
                    for (int i = 0; i < adSize; i ++) {
                        AdInfo item = adList.get(i);
                        String key = item.key;
                        boolean isCache = false;

                        if (!TextUtils.isEmpty(key)) {
                            // The check and the get share one lock, so the key cannot disappear
                            // between them and unbox null.
                            synchronized (adKindMap) {
                                isCache = adKindMap.containsKey(key);
                                if (isCache) {
                                    int placementKind = adKindMap.get(key);
                                    // Placement kind 4 normalizes to 0, so kind-1 items are
                                    // refused there; item kinds other than 0 and 1 never match.
                                    int placementAdType = AdManager.normalizeKind(placementKind);

                                    // kind为0时总是匹配，kind为1时要求广告位类型也为1
                                    boolean equals = (item.kind == 0) || ((item.kind == 1) && ((placementAdType == 1)));
                                    if ((item.preload == 1) && equals) {
                                        // 将广告信息存入缓存
                                        AdItem adItem = new AdItem(item);
                                        adItem.prepare();
                                        adItem.position = placementKind;
                                        AdCache adCache = new AdCache(context);
                                        adCache.save(adItem);
                                        // 准备回调
                                        if (listener != null) {
                                            // Fires once per saved item, so a response with
                                            // several matches calls it several times.
                                            listener.onLoaded();
                                        }
                                    }
                                }
                            }
                        }

                        // Every item is reported; isCache only says whether its key was found in
                        // adKindMap, not whether the item was saved.
                        AdReporter.reportItem(context, new AdItem(item), isCache);
                    }
                }
            }
        }
    }

    public static int normalizeKind(int kind) {
        return (kind == 4) ? 0 : 1;
    }

    final class EmptyCallback implements AdCallback {
        @Override
        public final void onStart() {}

        @Override
        public final void onResult(int status, Object result) {}

        @Override
        public final void onError(int code, String message) {}
    }

    /**
     * 广告加载成功Listener
     */
    public interface LoadListener {
        void onLoaded();
    }
}
