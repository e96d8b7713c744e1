/*
 * Serves configuration values by key from Firebase Remote Config, falling back to JSON files in
 * the app's assets and keeping asset content in a static in-memory JSONObject. init must run
 * first: it keeps the application context that asset reads need, applies optional defaults and
 * starts an asynchronous fetch whose values are activated only when it succeeds. The getJson and
 * getString paths try the remote value, then the memory cache, then the asset file, and store what
 * they read. A key may be given with or without a .json suffix: remote and cache lookups drop it,
 * and asset reads add it.
 */
package co.mellevel.lib.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.json.DebugLog;

public class FirebaseConfigManager {
    /**
     * Only the application context is stored here, set in init, so the static field does not keep
     * an Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Keys are names without .json, and entries are never removed. Values are either JSONObjects
     * put by getJsonOrAssets or Strings put by getStringOrAssets. Access goes through methods that
     * are synchronized on the class.
     */
    private static JSONObject cachedJson = new JSONObject();

    public static void init(Context context, int defaultsResId) {
        appContext = context.getApplicationContext();
        FirebaseApp.initializeApp(appContext);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
        // A resource id of zero or less skips defaults, so a key absent from the fetched config
        // reads as an empty string and the asset fallback applies.
        if (defaultsResId > 0) {
            config.setDefaults(defaultsResId);
        }
        long cacheExpiration = 7200; // cached config expires after 2 hours
        // The fetch runs asynchronously, and values fetched within the expiration window can come
        // from the earlier fetch. Until activateFetched runs on success, reads see defaults or
        // previously activated values; a failed fetch leaves those unchanged.
        config.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseRemoteConfig.getInstance().activateFetched();
                        }
                    }
                });
    }

    public static String getRemoteString(String key) {
        // A missing key comes back as an empty string rather than null, which is why callers test
        // the result with TextUtils.isEmpty.
        return FirebaseRemoteConfig.getInstance().getString(stripJsonExtension(key));
    }

    /**
     * Reads the remote value only, with no asset fallback and no caching. Returns null when the
     * value is empty or is not a JSON object, and prints the parse error.
     */
    public static JSONObject getRemoteJson(String key) {
        JSONObject jsonObject = null;
        try {
            String content = FirebaseRemoteConfig.getInstance().getString(stripJsonExtension(key));
            if (!TextUtils.isEmpty(content)) {
                jsonObject = new JSONObject(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject getJson(@NonNull String key) {
        return getJsonOrAssets(key, true);
    }

    /**
     * Example with key "ads.json": the remote lookup and the cache key are both "ads", and the
     * asset read is "ads.json". An unparsable remote value falls through to the assets. A missing
     * asset returns null and leaves no cache entry, so the next call reads the assets again.
     */
    public static synchronized JSONObject getJsonOrAssets(String key, boolean isNeedAssets) {
        if (TextUtils.isEmpty(key)) return null;

        JSONObject jsonObject = null;

        String remoteConfig = getRemoteString(key);
        if (!TextUtils.isEmpty(remoteConfig)) {
            try {
                jsonObject = new JSONObject(remoteConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonObject != null) {
            return jsonObject;
        }

        if (isNeedAssets) {
            try {
                // getCachedJson yields null when the entry is a String stored by
                // getStringOrAssets. In that case the asset is read and parsed again, and its
                // JSONObject replaces that String.
                jsonObject = getCachedJson(stripJsonExtension(key));
                if (jsonObject != null) {
                    return jsonObject;
                }

                String content = readAssetJson(key);
                if (TextUtils.isEmpty(content)) return null;

                jsonObject = new JSONObject(content);
                cachedJson.put(stripJsonExtension(key), jsonObject);
                return jsonObject;
            } catch (Exception e) {
                // If the asset text fails to parse, the error is logged, the method ends in null
                // and nothing is cached.
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    public static String getString(@NonNull String key) {
        return getStringOrAssets(key, true);
    }

    public static synchronized String getStringOrAssets(String key, boolean isNeedAssets) {
        String value = getRemoteString(key);
        if (!TextUtils.isEmpty(value)) return value;

        if (isNeedAssets) {
            try {
                // If the entry is a JSONObject put by getJsonOrAssets, optString returns its JSON
                // text.
                value = getCachedString(stripJsonExtension(key));
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }

                value = readAssetJson(key);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // Arrays and objects are cached in compact re-serialised form, so the
                        // first call returns the raw file text and later calls may differ in
                        // whitespace. For example, an asset "[1, 2]" returns "[1, 2]" first and
                        // "[1,2]" afterwards. Other text is cached exactly as read.
                        if (value.startsWith("[") && value.endsWith("]")) {
                            JSONArray array = new JSONArray(value);
                            cachedJson.put(stripJsonExtension(key), array.toString());
                        } else if (value.startsWith("{") && value.endsWith("}")) {
                            JSONObject object = new JSONObject(value);
                            cachedJson.put(stripJsonExtension(key), object.toString());
                        } else {
                            cachedJson.put(stripJsonExtension(key), value);
                        }
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                    }
                }

                // Returns null for a missing asset and an empty string for an empty file; neither
                // is cached.
                return value;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    public static synchronized boolean isMissing(String key) {
        // Asset files are not consulted here. A key whose asset has never been read through a
        // getter reports missing even if the file exists.
        return TextUtils.isEmpty(getRemoteString(key)) && !cachedJson.has(stripJsonExtension(key));
    }

    private static String stripJsonExtension(String key) {
        // Cuts at the first ".json" anywhere in the key, so "ads.json" and "ads.json.bak" both
        // become "ads".
        int pos = key.indexOf(".json");
        return pos != -1 ? key.substring(0, pos) : key;
    }

    private static String addJsonExtension(String key) {
        // A key that already contains ".json" anywhere is used unchanged; "ads" becomes
        // "ads.json".
        return !key.contains(".json") ? (key + ".json") : key;
    }

    private static String readAssetJson(String key) {
        // Any Throwable, including a missing file or a null appContext before init, is logged and
        // turns into a null result.
        try {
            return readStream(appContext.getAssets().open(addJsonExtension(key)));
        } catch (Throwable e) {
            DebugLog.log("stat_FirebaseConfigManager", "getJsonFromAssets:" + e.getMessage());
        }

        return null;
    }


    private static JSONObject getCachedJson(String type) {
        if (cachedJson.has(type)) {
            return cachedJson.optJSONObject(type);
        }

        return null;
    }

    private static String getCachedString(String key) {
        if (cachedJson.has(key)) {
            return cachedJson.optString(key);
        }

        return null;
    }

    /**
     * Decodes UTF-8 in 8192-char chunks until read returns -1. Closing the reader in finally also
     * closes the asset stream.
     */
    private static String readStream(InputStream is) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
        StringBuilder builder = new StringBuilder();
        try {
            char[] arrayOfChar = new char[8192];
            while (true) {
                int i = inputStreamReader.read(arrayOfChar, 0, arrayOfChar.length);
                if (i <= 0) {
                    break;
                }
                builder.append(arrayOfChar, 0, i);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            inputStreamReader.close();
        }

        return builder.toString();
    }
}
