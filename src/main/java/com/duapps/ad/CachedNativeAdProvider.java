/*
 * Keeps a bounded in-memory cache of native ads fetched from the ad server for one sid, wrapping
 * each AdInfo in a NativeAdWrapper. load starts a request through AdRequester only when the
 * network is up, no request is in flight and the cache is empty. responseListener then filters the
 * response and fills the cache up to maxCount. A local broadcast about pre-parse results can evict
 * matching entries, and getAds hands out everything cached and then empties the cache; every cache
 * access synchronizes on the map, while the inherited loading and finished flags track request
 * state.
 */
package com.duapps.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.duapps.ad.entity.strategy.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CachedNativeAdProvider extends BaseAdProvider{
    private final static String LOG_TAG = "bt";
    private int maxCount;
    /**
     * A LinkedHashMap keeps insertion order, so getAds returns ads in the order the response
     * listed them.
     */
    private LinkedHashMap<AdInfo, NativeAd> cache=new LinkedHashMap<AdInfo, NativeAd>();
	AdCallback<AdResponse> responseListener = new AdCallback() {
    	
		@Override
		@SuppressWarnings("unchecked")
		public final void onResult(int status, Object data) {
                AdResponse response = (AdResponse) data;
                // A non-200 status only clears loading; finished is left as it was, unlike the
                // empty-result and error paths.
                if(status != 200){
                	loading = false;
                    return;
                }
                List<AdInfo> ads = response.ads;
                List<AdInfo> reqFilteredAds = new ArrayList<AdInfo>();
                
                for(AdInfo ad : ads){
                	// Only ads whose package is not installed on the device and that report
                	// themselves valid go on to AdFilter.
                	if (!CommonUtils.isPackageInstalled(context, ad.packageName) && ad.isValid()){
                		reqFilteredAds.add(ad);
					}
                }
                List<AdInfo> filterValidItems = AdFilter.filterValidItems(context, reqFilteredAds);
                synchronized (cache) {
                	// When nothing survives filtering, the empty cache is reported and the request
                	// is marked finished.
                	if(filterValidItems.size() <= 0){
                		AdReporter.reportCacheEmpty(context, sid);
                		//加载完成后处理一下请求标识
                        finished = true;
        				loading = false;
        				return;
                	}
                    // Example: maxCount 10 with 3 cached and 12 filtered ads gives 7 slots, so
                    // only the first 7 are added; with 4 filtered ads the count drops to 4.
                    int remainingCount = maxCount - getCount();
                    //广告并填充广告缓存
                	if(filterValidItems.size()<=remainingCount){
                		remainingCount=filterValidItems.size();
                	}
                	for(int i = 0; i < remainingCount; i++){
    					AdInfo nativead=filterValidItems.get(i);
    					// Null or invalid ads within the first remainingCount slots are skipped
    					// without pulling later ones, so fewer ads than slots may be added.
    					if(nativead!=null&&nativead.isValid()){
    						cache.put(nativead,new NativeAdWrapper(context,nativead,null,callback));
    					}
                    }
				}
                //加载完成后处理一下请求标识
                loading = false;
        }

		@Override
		public final void onStart() {
			loading = true;
		}

		@Override
		public final void onError(int code, String msg) {
			//加载完成后处理一下请求标识
            finished = true;
			loading = false;
		}
    
    };
    
    private BroadcastReceiver preparseReceiver = new BroadcastReceiver(){
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            if("action_notify_preparse_cache_result".equals(intent.getAction())){
                long id = intent.getLongExtra("ad_id", -1L);
                int type = intent.getIntExtra("parse_result_type", 0);
                synchronized (cache) {
                    if(cache.size() > 0){
                        Iterator<AdInfo> it = cache.keySet().iterator();
                        while(it.hasNext()){
                            // A parse result type of 1 keeps the entry; any other value, including
                            // the default 0 when the extra is absent, removes every cached ad
                            // whose adId matches.
                            if(it.next().adId==id && type!=1){
								it.remove();
							} 
                        }
                    }
                }
            }
        }
    
    };

    @Override
    public final Object getAds() {
        return collectAds();
    }

    private CachedNativeAdProvider(Context context, int sid, long timeout, int maxCount){
    	super(context, sid, timeout);
        // Clamps maxCount to 1..10: for example, 0 or 15 become 10, while 5 stays 5.
        if(maxCount>10||maxCount<=0){
    		this.maxCount=10;
    	}else{
    		this.maxCount=maxCount;
    	}
        
        pending = null;
        adType = 2;
        //注册广播
    	try{
            // A registration failure is swallowed, so the provider still works but pre-parse
            // results will never evict entries.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(
                    preparseReceiver,
                    new IntentFilter("action_notify_preparse_cache_result"));
        }catch(Exception e){
        }
    
    }

    public CachedNativeAdProvider(Context context, int sid, long timeout, int maxCount, byte unused){
        // The byte argument is ignored; this only exposes the private constructor.
        this(context, sid, timeout, maxCount);
    }

    @Override
    public final void load(boolean force) {
    	// The base load runs first, even when one of the checks below returns early.
    	super.load(force);
    	if (!CommonUtils.isNetworkAvailable(context)) {
    		return;
    	}
    	
    	if (loading) {
    		return;
    	}
        int loadCount = getCount();
        // Refills only once the cache is fully drained, so a partly filled cache is never topped
        // up.
        if(loadCount > 0){
        	return;
        }
        
        finished = false;
        AdRequester requester = AdRequester.getInstance(context);
        // Always asks for 10 ads whatever maxCount is; onResult trims the surplus to the free
        // slots.
        requester.loadAds(Integer.valueOf(sid), "native", AdRequester.SOURCE_KEY, "native_", responseListener,"normal",10);
        // Setting loading here makes repeated load calls return early until a callback clears it.
        loading = true;
        requested = true;
    }

    @Override
    public final int getCount() {
    	synchronized (cache){
			return cache.size();
    	}
    }
    
    
	
    private List<NativeAd> collectAds() {
    	//取出当前可以用的广告
    	List<NativeAd> waitForQueue = new ArrayList<NativeAd>();
            synchronized (cache) {
            	List<AdInfo> used = new ArrayList<AdInfo>();
            	Iterator<Map.Entry<AdInfo,NativeAd>> iterator=cache.entrySet().iterator();
                while(iterator.hasNext()){
                	 Map.Entry<AdInfo,NativeAd> nativeEntry=iterator.next();
                	AdInfo item =nativeEntry.getKey();
                	 NativeAd nativeAd=nativeEntry.getValue();
                	// Entries whose AdInfo type is 2 are collected for one batch removal from
                	// AdCacheManager, but their ads are still handed out below.
                	if(item!=null&&item.type==2){
                		used.add(item);
                	}
                	if(nativeAd!=null){
                		waitForQueue.add(nativeAd);
                	}                    
                }
                
                if(used.size()>0){
                	AdCacheManager.getInstance(context).removeAds(used);//处理已使用广告
                }
                // Clearing after every collect means each cached ad is handed out at most once and
                // lets the next load refill.
                cache.clear();//清理掉已经失效和使用的广告
            }
        AdReporter.reportCollect(context, waitForQueue.size() == 0 ? "FAIL" : "OK",sid);
        return waitForQueue;
    }

    @Override
    public final void clear() {
       synchronized(cache){
           this.cache.clear();
       }
    }
}
