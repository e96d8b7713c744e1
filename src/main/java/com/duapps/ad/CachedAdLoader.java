/*
 * Keeps a thread-synchronized queue of ad records that is topped up in batches and drained one ad
 * at a time. requestAds asks AdRequester for just enough ads to reach maxCount, and loadCallback
 * filters the result and appends it to the queue. getAd takes valid ads from the front and wraps
 * them in an AdContainer. getCachedCount prunes unusable entries as it counts them, and the
 * preparse broadcast receiver drops queued ads by id.
 */
package com.duapps.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// 广告加载器
public class CachedAdLoader extends AdLoader {
    // 已缓存的广告
    private final List<AdInfo> cachedAds = Collections.synchronizedList(new ArrayList<AdInfo>());

    // 实际的广告请求回调
    AdCallback<AdResponse> loadCallback = new AdCallback<AdResponse>() {
        @Override
        public final void onError(int errorCode, String reason) {
            // Clearing loading lets a later requestAds call issue a new request; the listener is
            // skipped once cancelled is set.
            finished = true;
            loading = false;
            if (!cancelled && null != adListener) {
                adListener.onAdError(new AdError(errorCode, reason));
            }
        }

        @Override
        public final void onResult(int status, AdResponse adResponse) {
            // loading is cleared before the status check, so a non-200 reply leaves the queue
            // unchanged without blocking later requests.
            loading = false;
            if (status != 200) {
                return;
            }

            // 返回数据时移除已经安装或不可用的item
            List<AdInfo> filterItems = new ArrayList<AdInfo>();
            for (AdInfo item : adResponse.ads) {
                // An ad whose package is already installed is dropped unless its status is 2.
                if (CommonUtils.isPackageInstalled(context, item.packageName)
                        && item.status != 2) {
                    continue;
                }
                filterItems.add(item);
            }

            List<AdInfo> items = AdFilter.filterValidItems(context, filterItems);
            int validCount = items.size();
            // A batch that filters down to nothing is reported, and nothing is added.
            if (validCount <= 0) {
                AdReporter.reportEmptyResult(context, requestType);
                return;
            }
            synchronized (cachedAds) {
                // New ads go to the end while pollCachedAd removes index 0, so ads are served in
                // arrival order.
                cachedAds.addAll(items);
            }
        }

        @Override
        public final void onStart() {
            // Setting loading here makes overlapping requestAds calls return early at the loading
            // check.
            loading = true;
            started = true;
        }
    };

    @Override
    public final Object getAd() {
        return pollCachedAd();
    }

    private int maxCount;

    public CachedAdLoader(Context context, int requestType, long requestThreshold,
            int maxCount, String extra) {
        super(context, requestType, requestThreshold, extra);
        this.maxCount = maxCount;

        // 注册预解析结果广播，同步缓存结果
        try {
            // If registration throws, the error is ignored and the queue no longer reacts to
            // preparse results.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(preparseReceiver,
                    new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception e) {
        }
    }

    // 取广告, 请求广告数据
    @Override
    public final void requestAds(boolean forceStart) {
        super.requestAds(forceStart);
        if (!CommonUtils.isNetworkAvailable(context)) {
            return;
        }

        // When the config check fails, the listener gets IMPRESSION_LIMIT_ERROR and no request is
        // made.
        if (!AppConfig.isAvailable(context.getApplicationContext())) {
            finished = true;
            loading = false;
            if (null != adListener) {
                adListener.onAdError(AdError.IMPRESSION_LIMIT_ERROR);
            }
            return;
        }

        if (loading) {
            // already requesting
            return;
        }

        // Counting also prunes stale entries, so the shortfall is based only on usable ads.
        int cachedCount = getCachedCount();
        // For example, maxCount 5 with 3 usable ads requests 2; a full or overfull queue requests
        // nothing.
        final int needCount = maxCount - cachedCount;
        if (needCount <= 0) {
            return;
        }

        AdRequester.getInstance(context).requestAds(requestType, needCount,
                AdRequester.source, loadCallback);
    }

    @Override
    public final int getCachedCount() {
        // Returns 0 without pruning when the config check fails.
        if (!AppConfig.isAvailable(context.getApplicationContext())) {
            return 0;
        }

        int cachedCount = 0;
        // iterate to remove the installed pkg
        synchronized (cachedAds) {
            Iterator<AdInfo> ir = cachedAds.iterator();
            while (ir.hasNext()) {
                AdInfo ad = ir.next();
                if (null == ad) {
                    ir.remove();
                    continue;
                }
                String packageName = ad.packageName;
                // Uses the same installed-package rule as onResult, and also removes ads that fail
                // isValid.
                if ((CommonUtils.isPackageInstalled(context, packageName) && ad.status != 2)
                        || !ad.isValid()) {
                    ir.remove();
                } else {
                    cachedCount++;
                }
            }
        }
        return cachedCount;
    }

    @Override
    public final int getMaxCount() {
        return maxCount;
    }

    private AdContainer pollCachedAd() {
        AdInfo validAd = null;
        if (AppConfig.isAvailable(context.getApplicationContext())) {
            synchronized (cachedAds) {
                // Null or invalid ads at the front are discarded while searching, and the loop
                // stops at the first valid one.
                while (cachedAds.size() > 0) {
                    AdInfo ad = cachedAds.remove(0);
                    if (null != ad && ad.isValid()) {
                        validAd = ad;
                        break;
                    }
                }
            }
            // Each poll made while the config check passes reports OK or FAIL.
            AdReporter.report(context, null == validAd ? "FAIL" : "OK", requestType);
            if (null != validAd) {
                // Ads of type 2 are also saved through AdCacheManager before being wrapped.
                if (validAd.type == 2) {
                    AdCacheManager.getInstance(context).save(validAd);
                }
                return new AdContainer(context, validAd, adListener, extra);
            }
        }
        return null;
    }

    @Override
    public final void clearCache() {
        synchronized (cachedAds) {
            cachedAds.clear();
        }
    }

    //-----------------------------广告数据同步-----------------------------------
    BroadcastReceiver preparseReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("action_notify_preparse_cache_result".equals(intent.getAction())) {
                // A missing ad_id falls back to -1.
                long adId = intent.getLongExtra("ad_id", -1L);
                int resultType = intent.getIntExtra("parse_result_type", 0);
                synchronized (cachedAds) {
                    if (cachedAds == null || cachedAds.size() <= 0) {
                        return;
                    }

                    for (Iterator<AdInfo> iterator = cachedAds.iterator(); iterator.hasNext(); ) {
                        AdInfo ad = iterator.next();
                        // Every queued ad with this id is removed unless the result type is 1.
                        if (ad.adId == adId && resultType != 1) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    };
}
