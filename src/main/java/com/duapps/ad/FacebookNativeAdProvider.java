/*
 * Wraps Facebook's NativeAdsManager to supply native ads for one sid, keeping loaded ads in a
 * synchronized list capped at maxCount. load lazily builds the manager with the placement id from
 * PlacementConfig. It starts a fetch only when the network is up, no fetch is running and no valid
 * ad is cached. fbListener wraps each returned ad in a FacebookAdWrapper, fills the list, reports
 * load latency and triggers a daily report at most once per 24-hour window; getAds returns the
 * valid ads and empties the list.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.SystemClock;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FacebookNativeAdProvider extends BaseAdProvider{
    
    /**
     * Besides the synchronizedList wrapper, callers lock on adList explicitly, because iterating a
     * synchronized list needs that lock.
     */
    private List<com.duapps.ad.entity.strategy.NativeAd> adList;
    private int maxCount;
    /**
     * Elapsed-realtime start of the current fetch; both listener callbacks subtract it to report
     * latency.
     */
    private long requestStartTime;
    private static final String LOG_TAG = "bu";
    NativeAdsManager fbAdsManager;
    private int refreshCount;
    private String placementId;

    
    @Override
    public final Object getAds() {
        return collectAds();
    }

    private FacebookNativeAdProvider(Context context, int sid,long timeout, int maxCount) {
    	super(context,sid,timeout);
        this.adList = Collections.synchronizedList(new ArrayList<com.duapps.ad.entity.strategy.NativeAd>());
        pending = null;
        // Clamps maxCount to 1..10: for example, 0 or 15 become 10, while 5 stays 5.
        if(maxCount>10||maxCount<=0){
            this.maxCount=10;
        }else{
            this.maxCount=maxCount;
        }
        // If no placement id is found, the daily report below is skipped.
        placementId = PlacementConfig.getInstance(this.context).getPlacementId(sid);
        adType = 1;
	}

    public FacebookNativeAdProvider(Context context, int sid, long timeout, int maxCount, byte unused) {
        this(context, sid, timeout, maxCount);
    }

    private NativeAdsManager.Listener fbListener = new NativeAdsManager.Listener() {
        FacebookAdWrapper lastWrapper = null;
        @Override
        public final void onAdsLoaded() {
        	//判断是否需要上报
            int lastReportTime = AppConfig.getLastReportTime(context);
            Lock lock = new ReentrantLock();
            try {
            	lock.lock();
            	// Times are in seconds and the stored value is the next allowed report time: for
            	// example, a current time of 1,000,000 against a stored 999,000 reports and stores
            	// 1,086,400, so loads within that window skip it.
            	int curTime = (int) (System.currentTimeMillis() / 1000);
            	if(placementId != null && curTime > lastReportTime){
            		AdEventTracker.reportDaily(context, sid, placementId,callback);
            		int nextReportTime = curTime + 24*60*60;
            		AppConfig.setLastReportTime(context, nextReportTime);
            	}
            }finally{
            	lock.unlock();
            }
            //填充广告
            long start = System.currentTimeMillis();
            int adCount = fbAdsManager.getUniqueNativeAdCount();
            // The quota is taken before wrapping; getCount counts only valid ads, so expired ones
            // still in the list do not shrink it.
            int remainingCount = maxCount  - getCount();
            // A HashSet drops wrappers that compare equal and iterates in no fixed order, so which
            // ads fill the quota is not the fetch order.
            Set<com.duapps.ad.entity.strategy.NativeAd> fbWrappers = 
            		new HashSet<com.duapps.ad.entity.strategy.NativeAd>(adCount);

            for(int i = 0; i < adCount; i++){
            	NativeAd nativeAd = fbAdsManager.nextNativeAd();
	            FacebookAdWrapper fbWrapper = new FacebookAdWrapper(nativeAd,context,sid,start);
            	lastWrapper = fbWrapper;
                fbWrappers.add(fbWrapper);
            }
            synchronized (adList) {
                int addIdx = 0;
                Iterator<com.duapps.ad.entity.strategy.NativeAd> it = fbWrappers.iterator();
                // Example: maxCount 10 with 2 valid ads cached and 10 loaded adds 8; the rest are
                // dropped.
                while(it.hasNext() && addIdx < remainingCount){
	                	com.duapps.ad.entity.strategy.NativeAd ad = it.next();
	                	if(ad == null){
	                		it.remove();
						}else {
							adList.add(ad);
							addIdx++;
						}
                }
			}
            long now = SystemClock.elapsedRealtime();
            AdReporter.reportLoad(context, sid, 200, (now - requestStartTime));
            // loading is cleared only after the list is filled; finished is untouched on success.
            loading = false;
        }

        @Override
        public final void onAdError(AdError error) {
        	//加载完成后处理一下请求标识
            finished = true;
            loading = false;
            long now = SystemClock.elapsedRealtime();
            // The error code is reported where a success reports 200, with the same latency
            // measure.
            AdReporter.reportLoad(context, sid, error.getErrorCode(), (now - requestStartTime));
        }
    };

    @Override
    public final void load(boolean force) {
    	super.load(force);
        if (!CommonUtils.isNetworkAvailable(context)) {
            return;
        }
        // The manager is created once, asking for maxCount ads, and reused by later loads; it is
        // built before the loading check.
        if(fbAdsManager == null){
        	fbAdsManager = new NativeAdsManager(context,placementId,maxCount);
        	fbAdsManager.setListener(fbListener);
        }
        
        if (loading) {
            return;
        }
        int loadCount = getCount();
        // Refills only when no valid ad remains, so expired ads still in the list do not block a
        // new fetch.
        if(loadCount>0){
            return;
        }
        
        refreshCount++;
        finished = false;
        requestStartTime = SystemClock.elapsedRealtime();
        fbAdsManager.loadAds();
        loading = true;
        requested = true;
    }

    
    @Override
    public final int getCount() {
        int count=0;
    	synchronized (adList) {
            if(adList!=null&&adList.size()>0){
	    		Iterator<com.duapps.ad.entity.strategy.NativeAd>iterator=adList.iterator();
	        	while(iterator.hasNext()){
	        		com.duapps.ad.entity.strategy.NativeAd ad = iterator.next();
	                // Nulls are pruned here but expired ads are kept; collectAds drops them.
	                if(ad == null){
						iterator.remove();
					}else {
						//过期不删除，取出的时候统一处理
						if(ad.isValid()){
							count++;
						}
					}
	        	}
           }
            return count;
        }
        
    }

    private List<com.duapps.ad.entity.strategy.NativeAd> collectAds() {
        final List<com.duapps.ad.entity.strategy.NativeAd> result = new ArrayList<com.duapps.ad.entity.strategy.NativeAd>();
        synchronized (adList) {
        	Iterator<com.duapps.ad.entity.strategy.NativeAd> iterator = adList.iterator();
        	while(iterator.hasNext()){
        		com.duapps.ad.entity.strategy.NativeAd ad = iterator.next();
                if(ad == null){
					iterator.remove();
				}else {
					if(ad.isValid()){
						result.add(ad);
					}else {
						iterator.remove();
					}
				}
        	}
        	// Clearing after the loop means each ad is handed out at most once.
        	adList.clear();
        }
        // FAIL is reported when no valid ad was collected.
        AdReporter.reportFacebookCollect(context, result.size() == 0 ? "FAIL" : "OK",sid);
        return result;
    }
    
    @Override
    public final void clear() {
       synchronized(adList){
           this.adList.clear();
       }
    }
}
