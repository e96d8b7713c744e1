/*
 * Serves in-house native ads described by the "home_ad_config" remote JSON. fetchAd runs on a
 * single-thread executor: it drops entries whose app is installed or whose show count is used up,
 * picks one by weighted random over "ratio", and copies it into the base fields via applyAdData.
 * Icon and image loading is then posted back to the main-thread handler, reading files cached
 * under cacheDir/pic/ when present. registerView or registerViews wires one shared click listener
 * and counts a show; a click opens the installed app, a store link or a plain URL. load must run
 * on the main thread, and reset, reload and setPaused govern when a new fetch happens.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.AdConfigLoader;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.unit.AdCallbackAdapter;
import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.ad.util.AdUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNativeAd extends NativeAdBase {
    public int layoutType;
    private String packageName, iconName, imageName;
    private String clickUrl;
    /**
     * Overwritten by each entry scanned in fetchAd, so after a fetch it holds the last scanned
     * entry's value.
     */
    private int showTimes = 2;
    /**
     * Set by fetchAd on its worker thread and read from the main thread. While it is true, load
     * does not fetch again; only reset clears it.
     */
    private volatile boolean dataReady = false;
    private boolean paused = false;
    private volatile boolean loading = false;
    /**
     * Not cleared by reset, so the next fetch after a reload skips the item that was last loaded.
     */
    private String contentId;
    private String placementId;
    /**
     * Bound to the main looper. The worker thread uses it to post icon and image loading and the
     * delayed executor shutdown.
     */
    private Handler handler;
    private View adView;
    /**
     * Created on demand by fetchAd and shut down by shutdownTask 10 s after a fetch ends, unless
     * another fetch comes first.
     */
    private ExecutorService executor;
    /**
     * From "use_track_url" (default true). It decides whether a click on an uninstalled app opens
     * clickUrl through openInPlayStore or the package's market link.
     */
    private boolean useTrackUrl = true;

    public HomeNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler = new Handler();
        }
        reset();
    }

    @Override
    public String getPid() {
        return placementId;
    }

    @Override
    public String getSlotId() {
        return "native_home";
    }

    @Override
    public void load() {
        // Calls from other threads return silently. This also ensures the handler created below is
        // bound to the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        if (handler == null) {
            handler = new Handler();
        }
        // While paused nothing is fetched, and isReady reports true instead.
        if (paused) return;
        if (!dataReady) {
            loading = true;
            fetchAd();
            AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
        }
    }

    /**
     * Shuts the executor down and drops it, so the next fetchAd creates a fresh one.
     */
    private Runnable shutdownTask = new Runnable() {
        @Override
        public void run() {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                executor = null;
            }
        }
    };

    private void fetchAd() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A new fetch cancels any pending shutdown so the executor is not stopped under
                // it.
                handler.removeCallbacks(shutdownTask);
                SharedPreferences perf = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                long showTime = perf.getLong("pref_home_ad_show_time", 0);
                long current = System.currentTimeMillis();
                // More than 86,400,000 ms (24 hours) since the window start stored by trackShow
                // clears the whole "ad.prefs" file, which resets every content id's show count.
                if ((current - showTime) > 86400000) {
                    //24 hours
                    perf.edit().clear().apply();
                }
                JSONObject config = FirebaseConfigManager.getRemoteJson("home_ad_config");
                if (config != null) {
                    try {
                        removeStaleCache(config);
                        String placement = getPlacement();
                        JSONArray array;
                        // A non-empty placement with its own array in the config overrides the
                        // default "home_ad" list. getJSONArray throws when neither exists, which
                        // ends in the empty catch.
                        if (!TextUtils.isEmpty(placement) && config.has(placement)) {
                            array = config.getJSONArray(placement);
                        } else {
                            array = config.getJSONArray("home_ad");
                        }

                        JSONArray validArray = new JSONArray();
                        //check installation status
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String pkgName = obj.optString("app_pkg_name");
                            // Entries advertising an app that is already installed are dropped.
                            if (!TextUtils.isEmpty(pkgName)) {
                                boolean installed = AdUtils.isAppInstalled(context, pkgName);
                                if (installed) continue;
                            }

                            String contentId = obj.optString("content_id");
                            showTimes = obj.optInt("show_times", 2);
                            // Entries whose content id was already shown show_times times (default
                            // 2) in the current window are dropped.
                            if (!TextUtils.isEmpty(contentId)) {
                                int showCount = perf.getInt(contentId, 0);
                                if (showCount >= showTimes) continue;
                            }

                            validArray.put(obj);
                        }

                        // Nothing is eligible, so loading ends with dataReady still false and the
                        // shutdown is scheduled.
                        if (validArray.length() == 0) {
                            loading = false;
                            handler.postDelayed(shutdownTask, 10000);
                            return;
                        }

                        JSONArray filterArray = new JSONArray();
                        int sum = 0;
                        for (int i = 0; i < validArray.length(); i++) {
                            JSONObject adConfig = validArray.getJSONObject(i);
                            // contentId here is the field, the item currently loaded, so the same
                            // ad is not picked twice in a row. If it is the only eligible entry,
                            // nothing is chosen.
                            if (TextUtils.equals(contentId, adConfig.optString("content_id"))) {
                                //skip current loaded item
                                continue;
                            }

                            // A missing "ratio" counts as 100.
                            sum += adConfig.optInt("ratio", 100);
                            filterArray.put(adConfig);
                        }

                        // Weighted pick: rand falls in [0, sum) and the first entry whose running
                        // total exceeds it wins. For example, ratios 100 and 300 give sum 400;
                        // rand 250 passes 100 but is below 400, so the second entry is chosen.
                        // With sum at most 0, rand is 0 and only an entry with a positive running
                        // total can match.
                        int rand;
                        Random random = new Random(System.currentTimeMillis());
                        if (sum <= 0) {
                            rand = 0;
                        } else {
                            rand = random.nextInt(sum);
                        }

                        int ratio = 0;
                        JSONObject obj;
                        for (int i = 0; i < filterArray.length(); i++) {
                            obj = filterArray.getJSONObject(i);
                            ratio += obj.optInt("ratio", 100);
                            if (rand < ratio) {
                                applyAdData(obj);
                                dataReady = true;

                                // Bitmap loading is posted back to the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadIcon();
                                        loadImage();
                                    }
                                });
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // loading is cleared whether or not an entry was chosen or the JSON failed, and
                // the executor is shut down 10 s later unless another fetch arrives first.
                loading = false;
                handler.postDelayed(shutdownTask, 10000);
            }
        };

        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(runnable);
    }

    /**
     * Copies one config entry into this ad's fields. Missing strings become empty strings through
     * optString, and a missing layout_type becomes -1.
     */
    private void applyAdData(JSONObject obj) {
        packageName = obj.optString("app_pkg_name");
        iconName = obj.optString("icon_name");
        imageName = obj.optString("image_name");

        title = obj.optString("ad_name");
        shortDesc = obj.optString("ad_desc");
        iconUrl = obj.optString("icon_url");
        imageUrl = obj.optString("image_url");
        callToAction = obj.optString("action");
        clickUrl = obj.optString("ad_click");
        contentId = obj.optString("content_id");

        layoutType = obj.optInt("layout_type", -1);
        useTrackUrl = obj.optBoolean("use_track_url", true);
    }

    @Override
    public boolean isReady() {
        if (paused) return true;
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        // For ads other than HomeFullAd that have an image but no icon, an image narrower than
        // 0.85 of its height is rejected. For example, 600x800 gives 0.75 < 0.85, so the ad is not
        // ready.
        if (!(this instanceof HomeFullAd) && TextUtils.isEmpty(iconUrl) && (imageLoaded && imageBitmap != null)) {
            if (((float) imageBitmap.getWidth() / (float) imageBitmap.getHeight()) < 0.85f) {
                return false;
            }
        }

        // Ready once data is applied and every non-empty URL has its bitmap loaded.
        return dataReady && (TextUtils.isEmpty(imageUrl) || imageLoaded) && (TextUtils.isEmpty(iconUrl) || iconLoaded);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Uses the cached file cacheDir/pic/iconName when it exists, decoding it on the calling
     * thread. Otherwise it creates the folder and passes the target path to the loadIcon(String)
     * overload.
     */
    private void loadIcon() {
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        String picCache = context.getCacheDir().getPath() + "/pic/";
        String cache = picCache + iconName;
        File cacheFile = new File(cache);
        if (cacheFile.exists()) {
            iconLoaded = true;
            iconBitmap = BitmapFactory.decodeFile(cache);
            return;
        }

        File dir = new File(picCache);
        dir.mkdirs();

        loadIcon(cache);

        ensureCallback();
    }

    /**
     * Installs a listener only when none is set; its onLoadFail resets the ad so a failed download
     * leaves it empty for a later fetch. It is synchronized so concurrent callers install at most
     * one; reset clears it again.
     */
    private synchronized void ensureCallback() {
        if (listener == null) {
            listener = new AdCallbackAdapter() {
                @Override
                public void onLoadFail() {
                    super.onLoadFail();
                    reset();
                }
            };
        }
    }

    private void loadImage() {
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        String picCache = context.getCacheDir().getPath() + "/pic/";
        String cache = picCache + imageName;
        File cacheFile = new File(cache);
        if (cacheFile.exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(cache);
                imageLoaded = true;
            } catch (OutOfMemoryError e1) {
                imageLoaded = false;
                StatsTracker.logEventWithParam(context, "load_big_image_file_exception", imageName);
            }

            return;
        }

        File dir = new File(picCache);
        dir.mkdirs();

        loadImage(cache);

        ensureCallback();
    }

    /**
     * Deletes files in cacheDir/pic/ that no config entry for an uninstalled app still references.
     * It merges every array in the config and collects each such entry's icon_name and image_name
     * once. A file is kept when any collected name is a substring of its file name, so cached
     * files of installed apps are removed.
     */
    private void removeStaleCache(JSONObject obj) {
        JSONArray allConfig = new JSONArray();
        Iterator<String> keys = obj.keys();
        JSONArray array;
        while (keys.hasNext()) {
            String key = keys.next();
            array = obj.optJSONArray(key);
            // Keys whose value is not an array are skipped.
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                try {
                    allConfig.put(array.get(i));
                } catch (JSONException e) {
                }
            }
        }
        String picCache = context.getCacheDir().getPath() + "/pic/";

        File folder = new File(picCache);
        String pkgName, iconFile, imageFile;
        File[] files = folder.listFiles();
        List<String> filters = new ArrayList<>();
        // When the folder is missing or empty, nothing is scanned or deleted.
        if (files != null && files.length > 0) {
            for (int i = 0; i < allConfig.length(); i++) {
                try {
                    obj = allConfig.getJSONObject(i);
                    pkgName = obj.optString("app_pkg_name");
                    if (!TextUtils.isEmpty(pkgName)) {
                        boolean installed = AdUtils.isAppInstalled(context, pkgName);
                        if (installed) continue;
                    }
                    iconFile = obj.optString("icon_name");
                    imageFile = obj.optString("image_name");
                    if (!TextUtils.isEmpty(iconFile) && filters.indexOf(iconFile) == -1) {
                        filters.add(iconFile);
                    }
                    if (!TextUtils.isEmpty(imageFile) && filters.indexOf(imageFile) == -1) {
                        filters.add(imageFile);
                    }
                } catch (Exception e) {
                }
            }

            for (File file : files) {
                boolean find = false;
                for (String s : filters) {
                    if (file.getName().contains(s)) {
                        // 其中一个元素是当前文件名的子串
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    //当前文件不被任何文件名引用
                    file.delete();
                }
            }
        }
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public void reload() {
        // Clears state and data so load fetches again, while contentId is kept so the previous
        // item is skipped.
        reset();
        load();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Also mirrors the flag into the static AdConfigLoader.fullAdShowing.
        AdConfigLoader.fullAdShowing = paused;
    }

    /**
     * Returns the ad to an empty state, including dropping the listener; contentId and placementId
     * are kept.
     */
    public void reset() {
        packageName = null;
        iconName = null;
        imageName = null;
        shortDesc = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        callToAction = null;
        clickUrl = null;
        loading = false;
        dataReady = false;
        title = null;
        iconListener = null;
        imageListener = null;
        imageLoaded = false;
        iconLoaded = false;
        layoutType = -1;
        listener = null;
        showTimes = 2;
        useTrackUrl = true;
    }


    /**
     * Set on the root view and, after the first touch, on every descendant.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With neither a package nor a click URL there is nothing to open, and no click is
            // logged.
            if (TextUtils.isEmpty(packageName) && TextUtils.isEmpty(clickUrl)) return;

            // For an installed app, launch it. If it has no launch intent nothing opens, but the
            // click is still logged below.
            if (!TextUtils.isEmpty(packageName) && AdUtils.isAppInstalled(context, packageName)) {
                PackageManager pkgMgr = context.getPackageManager();
                Intent launchIntent = pkgMgr.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(launchIntent);
                }
            } else {
                if (!TextUtils.isEmpty(packageName)) {
                    // Records the click time and content id under the package name in AdUtils
                    // shared prefs before opening the store.
                    AdUtils.getSharedPrefs(context).edit().putLong(packageName, System.currentTimeMillis()).putString(packageName + "_id", contentId).apply();

                    if (useTrackUrl) {
                        AdUtils.openInPlayStore(context, clickUrl);
                    } else {
                        AdUtils.openMarketLink(context, packageName);
                    }
                } else {
                    // Without a package, clickUrl is opened as a generic view intent.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            }

            logClick(HomeNativeAd.this);
            //Stats
            HashMap<String, String> adFlow = new HashMap<>();
            adFlow.put("placement", getPlacement());
            adFlow.put("content_id", contentId);
            adFlow.put("stat", getPlacement() + "/" + contentId);

            if (HomeNativeAd.this instanceof HomeFullAd && layoutType != -1) {
                adFlow.put("layout_type", String.valueOf(layoutType));
            }

            // The home_app_type meta-data replaces "1011" in the event name; for example, type "7"
            // gives "sdk7_home_app_click".
            String type = AdUtils.getMetaData(context, "home_app_type");
            String eventName;
            if (!TextUtils.isEmpty(type)) {
                eventName = "sdk1011_home_app_click".replace("1011", type);
            } else {
                eventName = "sdk1011_home_app_click";
            }

            StatsTracker.logEventWithMap(context, eventName, adFlow);

            if (listener != null) {
                listener.onClick();
            }
        }
    };

    @Override
    public void registerView(View clickableView) {
        adView = clickableView;
        adView.setOnClickListener(clickListener);

        View parent = clickableView;
        if (parent instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) parent;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                attachTouchListeners(child);
            }
        }
        trackShow();
    }

    /**
     * Logs the show, then bumps this content id's count in "ad.prefs", which fetchAd compares with
     * show_times.
     */
    private void trackShow() {
        logShowDefault(HomeNativeAd.this);

        HashMap<String, String> adFlow = new HashMap<>();
        adFlow.put("placement", getPlacement());
        adFlow.put("content_id", contentId);
        adFlow.put("stat", getPlacement() + "/" + contentId);

        if (HomeNativeAd.this instanceof HomeFullAd && layoutType != -1) {
            adFlow.put("layout_type", String.valueOf(layoutType));
        }

        String type = AdUtils.getMetaData(context, "home_app_type");
        String eventName;
        if (!TextUtils.isEmpty(type)) {
            eventName = "sdk1011_home_app_show".replace("1011", type);
        } else {
            eventName = "sdk1011_home_app_show";
        }
        StatsTracker.logEventWithMap(context, eventName, adFlow);

        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences sp = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            //限制原生Home广告展示的日限定
            long showTime = sp.getLong("pref_home_ad_show_time", 0);
            int count = sp.getInt(contentId, 0) + 1;
            long current = System.currentTimeMillis();
            // If the window is older than 24 hours, a new window starts now. The count still adds
            // to the stored value, since clearing is left to fetchAd.
            if ((current - showTime) > 86400000) {
                //重置显示时间
                sp.edit().putLong("pref_home_ad_show_time", current).putInt(contentId, count).apply();
            } else {
                sp.edit().putInt(contentId, count).apply();
            }
        }
    }

    @Override
    public void registerViews(View container, List<View> clickableViews) {
        adView = container;
        for (View view : clickableViews) {
            attachTouchListeners(view);
        }
        trackShow();
    }

    /**
     * Recurses into every descendant. Each view other than the root gets a touch listener that
     * sets the shared click listener on ACTION_DOWN and returns false, so normal touch handling
     * still turns the touch into a click.
     */
    private void attachTouchListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                attachTouchListeners(child);
            }
        }

        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        v.setOnClickListener(clickListener);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Undoes attachTouchListeners: each view other than the root gets a no-op touch listener and
     * loses its click listener.
     */
    private void detachListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                detachListeners(child);
            }
        }

        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    @Override
    public void unregisterView() {
        // The root's click listener is cleared first. adView is dropped last because
        // detachListeners uses it to tell the root apart.
        if (adView != null) {
            adView.setOnClickListener(null);
            detachListeners(adView);
            adView = null;
        }
    }


}
