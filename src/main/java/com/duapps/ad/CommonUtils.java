/*
 * Static helpers for the SDK: a custom-alphabet text encoding, hex and digest output, gzip,
 * hex-string decryption through Crypto, package and class lookups, reflection wrappers, network
 * and API-level checks, and preference and WebView conveniences. The methods share no state beyond
 * the constant encoding table and need no particular call order. Many of them swallow failures and
 * return a fallback such as false, null or an empty string; gzip instead rethrows, and validateSid
 * throws on bad input.
 */
package com.duapps.ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 公共方法集合，或工具方法集合
 *
 */
public final class CommonUtils {

    /**
     * Lookup table for encodeBase64: each 6-bit value from 0 to 63 picks one output byte.
     */
    private final static byte[] CHAR_TABLE = { 48, 75, 97, 106, 68, 55, 65,
            90, 99, 70, 50, 81, 110, 80, 114, 53, 102, 119, 105, 72, 82, 78, 121, 103, 109, 117, 112, 85, 84,
            73, 88, 120, 54, 57, 66, 87, 98, 45, 104, 77, 67, 71, 74, 111, 95, 86, 56, 69, 115, 107, 122,
            49, 89, 100, 118, 76, 51, 52, 108, 101, 116, 113, 83, 79 };

    /**
     * 用自定义字符表对字符串做类Base64编码，长度不足3的倍数时以'$'补齐
     */
    public static String encodeBase64(String s) {
        // Null or empty input gives an empty string, with no padding.
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        byte[] arrayOfByte = s.getBytes();
        StringBuilder bd = new StringBuilder(s);
        // Pads with '$' until the byte count is a multiple of 3: a remainder of 1 adds two, a
        // remainder of 2 adds one, and 0 adds none. Example: "abcd" has 4 bytes, so "$$" is added,
        // giving 6 bytes and 8 output characters.
        int i = arrayOfByte.length % 3;
        for (; (i > 0) && (i < 3); i++) {
            bd.append("$");
        }
        arrayOfByte = bd.toString().getBytes();

        // Four output bytes for every three input bytes; the padding above makes this division
        // exact.
        byte[] arrayOfByte2 = new byte[4 * (arrayOfByte.length / 3)];

        int k = 0;
        int m = 0;
        while (k < arrayOfByte.length) {
            // Each 3-byte group is split into four 6-bit indexes. Masking before shifting keeps
            // bytes above 127, which are negative in Java, from producing negative indexes.
            arrayOfByte2[m] = CHAR_TABLE[((0xFC & arrayOfByte[k]) >> 2)];
            arrayOfByte2[(m + 1)] = CHAR_TABLE[(((0x3 & arrayOfByte[k]) << 4) + ((0xF0 & arrayOfByte[(k + 1)]) >> 4))];
            arrayOfByte2[(m + 2)] = CHAR_TABLE[(((0xF & arrayOfByte[(k + 1)]) << 2) + ((0xC0 & arrayOfByte[(k + 2)]) >> 6))];
            arrayOfByte2[(m + 3)] = CHAR_TABLE[(0x3F & arrayOfByte[(k + 2)])];
            k += 3;
            m += 4;
        }
        return new String(arrayOfByte2);
    }

    public synchronized static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        try {
            // getPackageInfo throws when the package is absent, and any exception counts as not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public static void launchApp(Context context, String packageName) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK lets a non-Activity context start the app; with no launch intent, or on
                // any error, nothing happens.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // The SDK's enabled switch and the network permissions are checked first, so false can
        // also mean the SDK is off or lacks permission.
        if (!AppConfig.isEnabled(context)) {
            return false;
        }
        if (!PermissionUtils.hasNetworkPermissions(context)) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // A connection that is still being set up counts as available.
        return (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            // Pads single-digit values so each byte is two characters; for example, 0x0A becomes
            // "0a".
            if (hex.length() == 1)
                result.append('0');
            result.append(hex);
        }
        return result.toString();
    }

    public static void closeQuietly(Closeable c) {
        try {
            // Only IOException is swallowed; a null argument throws.
            c.close();
        } catch (IOException e) {
            // Ignore
        }
    }

    public static void validateSid(int sid) {
        // Zero counts as invalid, as do negative values.
        if (sid <= 0) {
            throw new IllegalArgumentException("your sid(" + sid + ") is invalid, Please check it ");
        }
    }

    public static byte[] gzip(String text) {
        try {
            // Null or empty text gives an empty array, not a gzip stream.
            if ((text == null) || (text.length() == 0)) {
                return new byte[0];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzipStream = new GZIPOutputStream(bytes);
            gzipStream.write(text.getBytes("UTF-8"));
            // Closing writes the gzip trailer, so it must come before toByteArray.
            gzipStream.close();
            return bytes.toByteArray();
        } catch (Throwable t) {
            // Any failure is rethrown unchanged and unchecked instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        StringBuilder builder = new StringBuilder("");
        // A null message is written as "null".
        builder.append(throwable.getMessage()).append('\n');
        int count = stackTrace.length;
        for (int i = 0; i < count; i++) {
            StackTraceElement element = stackTrace[i];
            builder.append(element.toString()).append('\n');
            builder.append(element.getClassName()).append(element.getLineNumber());
        }
        return builder.toString();
    }

    private static boolean classExists(String className) {
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        return loadClass(className) != null;
    }

    private static Class<?> loadClass(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        Class clazz = null;
        try {
            // Class.forName also runs the class's static initializers; any failure, including
            // linkage errors, is printed and yields null.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return clazz;
    }

    public static String decryptPostback(String str) throws UnsupportedEncodingException {
        // Both decrypt helpers pass the same routine a fixed key string and a fixed seed string,
        // and differ only in which pair they use.
        return decryptHex(str, "POSTBACK_KEY_PLACEHOLDER", "POSTBACK_SEED_PLACEHOLDER");
    }

    public static String decryptOnlineStatus(String str) throws UnsupportedEncodingException {
        return decryptHex(str, "ONLINE_KEY_PLACEHOLDER", "ONLINE_SEED_PLACEHOLDER");
    }

    private static String decryptHex(String encryptedHex, String keyStr, String fromKeyStr) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(encryptedHex)) {
            return "";
        }
        // Two hex digits make each byte, and with an odd length the last digit is ignored.
        // Example: "0aff" gives the bytes 0x0a and 0xff. A non-hex pair throws
        // NumberFormatException.
        byte[] encryptedData = new byte[encryptedHex.length() / 2];
        for (int i = 0; i < encryptedData.length; i++) {
            String s2 = encryptedHex.substring(2 * i, 2 * i + 2);
            int b = Integer.parseInt(s2, 16);
            encryptedData[i] = ((byte) b);
        }
        byte[] keyBytes = keyStr.getBytes("UTF-8");
        // The seed is derived from the UTF-8 bytes of the seed string, starting at offset 0.
        long seed = Crypto.seedFrom(fromKeyStr.getBytes("UTF-8"), 0);
        byte[] decrypted = Crypto.decrypt(encryptedData, keyBytes, seed);
        String result = new String(decrypted);

        // The result is decoded with the platform charset and trimmed, which drops leading and
        // trailing characters at or below a space.
        return result.trim();
    }

    public static List<String> getBrowserPackages(Context context) {
        List<String> browsers = new ArrayList<>();
        String browserJson = AppConfig.getBrowserJson(context);
        boolean loaded = false;
        // A stored JSON array with at least one entry replaces the defaults, and each entry is
        // read as a string through optString.
        if (!TextUtils.isEmpty(browserJson)){
            try {
                JSONArray jsonArray = new JSONArray(browserJson);
                if (jsonArray.length() > 0){
                    for (int i=0;i<jsonArray.length();i++){
                        browsers.add(jsonArray.optString(i));
                    }
                    loaded = true;
                }

            } catch (JSONException e) {
                // Invalid JSON, an empty array or no stored value all fall back to the built-in
                // list.
                loaded = false;
            }
        }
        if (!loaded){
            //默认浏览器
            browsers.add("com.UCMobile");
            browsers.add("com.UCMobile.intl");
            browsers.add("com.uc.browser.en");
            browsers.add("com.android.chrome");
            browsers.add("com.opera.browser");
            browsers.add("com.opera.mini.native");
            browsers.add("com.baidu.browser.inter");
            browsers.add("com.baidu.browser.inter.mini");
            browsers.add("org.mozilla.firefox");
            browsers.add("org.mozilla.firefox_beta");
            browsers.add("cn.mozilla.firefox");
            browsers.add("com.tencent.mtt.intl");
            browsers.add("com.tencent.mtt");
            browsers.add("com.qihoo.browser");
            browsers.add("com.ksmobile.cb");
            browsers.add("sogou.mobile.explorer");
            browsers.add("mobi.mgeek.TunnyBrowser");
        }

        return browsers;
    }

    public static Method findMethod(Class<?> objClass, String methodName, Class<?>[] paramsClassArray) {
        Method tempMethod = null;
        try {
            // getMethod finds only public methods, inherited ones included; a missing method gives
            // null.
            tempMethod = objClass.getMethod(methodName, paramsClassArray);
        } catch (NoSuchMethodException e) {
            tempMethod = null;
        }

        return tempMethod;
    }

    public static Method findMethodByClassName(String objClassName, String methodName, Class<?>[] paramsClassArray) {
        try {
            Class<?> tempClass = Class.forName(objClassName);
            return findMethod(tempClass, methodName, paramsClassArray);
        } catch (ClassNotFoundException e) {
            // An unknown class gives null, just as an unknown method does.
            return null;
        }
    }

    public static Object invokeMethod(Object obj, Method method, Object[] params) {
        Object tempRetValue = null;
        try {
            // obj may be null for static methods. Any failure gives null, which callers cannot
            // tell apart from a method that returned null.
            tempRetValue = method.invoke(obj, params);
        } catch (Exception e) {
            tempRetValue = null;
        }

        return tempRetValue;
    }

    public static String getAndroidId(Context context) {
        try {
            // An exception is logged and turns into an empty string.
            return Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            Logger.logThrowable("HttpParamsHelper", "Failed to get the getAndroidId info.", e);
        }
        return "";
    }

    public static void commitCompat(SharedPreferences.Editor editor) {
        // Uses commit on API 8 and below, where apply does not exist; on later versions apply
        // writes asynchronously.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Whether an native ad implementation for Facebook exists on the classpath. */
    public static boolean hasFacebookNativeAd() {
        // Both classpath checks only test whether a fixed class name can be loaded.
        return classExists("com.facebook.ads.NativeAd");
    }

    /** Whether an native ad implementation for AdMob exists on the classpath. */
    public static boolean hasGoogleNativeAd() {
        return classExists("com.google.android.gms.ads.formats.NativeContentAd");
    }

    // SHA1摘要，返回十六进制字符串
    public static String sha1(String str) {
        // The bytes come from the platform default charset, unlike md5, which uses UTF-8.
        byte bt[] = str.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bt);
            bt = md.digest(); // SHA-1 摘要

            String sha1 = "";
            for (int i = 0; i < bt.length; i++) {
                String tmp = Integer.toHexString(bt[i] & 0xFF);
                if (tmp.length() == 1)
                    sha1 += "0";
                sha1 += tmp;
            }
            return sha1;
        } catch (NoSuchAlgorithmException e) {
        }
        // Returns null if SHA-1 is unavailable, whereas md5 returns an empty string on failure.
        return null;
    }

    /*MD5摘要*/
    public static String md5(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes("UTF-8"));
            byte[] output = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < output.length; i++) {
                // Output is 32 lowercase hex characters, with each byte padded to two.
                if (Integer.toHexString(0xFF & output[i]).length() == 1) {
                    hexString.append("0").append(Integer.toHexString(0xFF & output[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & output[i]));
                }
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static boolean urlMatchesId(String url, String id) {
        //如果ID未设置,直接通过
        if (TextUtils.isEmpty(id)) {
            // An empty id accepts every url, empty or not.
            return true;
        }
        //目标地址为空,但是设置了ID,直接过滤
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String queryId = null;
        boolean match = false;
        try {
            queryId = Uri.parse(url).getQueryParameter("id");
        } catch (Exception e) {
        }
        // Compares the url's "id" query parameter. A parse failure leaves queryId null, which
        // never equals a non-empty id. Example: a url ending in ?id=42 matches the id "42" but not
        // "042".
        match = TextUtils.equals(queryId, id);
        return match;
    }

    /**
     * 系统版本与应用的targetSdkVersion均不低于26时返回true
     */
    public static boolean targetsApi26(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo == null) {
            // Without ApplicationInfo the answer is false.
            return false;
        }
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (appInfo.targetSdkVersion >= Build.VERSION_CODES.O));
    }

    /**
     * 加载URL时将X-Requested-With请求头覆盖为空字符串
     */
    public static void loadUrlHidingRequestedWith(WebView webView, String url) {
        Map<String, String> headers = new HashMap<>(1);
        headers.put("X-Requested-With", "");
        webView.loadUrl(url, headers);
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions need no throws
     * clause. The cast is erased at runtime and the original Throwable is thrown unchanged. The
     * return type only lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
