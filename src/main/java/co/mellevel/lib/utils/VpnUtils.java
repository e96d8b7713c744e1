/*
 * Static helpers whose only own state is a cached device id. activate and requestRemain post JSON
 * to the API, each with a fresh nonce that is sent in the body and also hashed with the package
 * name into the X-Auth-Token header. Their result is kept through saveConnectionInfo in SdkState
 * and preferences. Pinged server lists go through saveValidServers, saveCountries and
 * saveServerAreas into SdkState, toProfile turns each VpnServer into a VpnProfile, and pickProfile
 * chooses one. prepareVpn then writes the OpenVPN client config for the chosen server and port.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.model.OpenVpnConfig;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiHttpClient;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VPN library's helpers: activation and membership requests, the saved account and server
 * lists, server profiles for the UI, the OpenVPN config file, and device facts.
 */
public class VpnUtils {
    /**
     * Preferences key for the current account, stored as Gson JSON; an empty value means there is
     * no account.
     */
    private static final String KEY_CONNECTION_INFO = "connection_info";
    /**
     * Filled lazily by getDeviceId and kept for the process; getTestUser reads it without loading
     * it, so it stays null until getDeviceId has run.
     */
    private static String deviceId;

    /**
     * Returns the parsed account, or null on any failure (network, JSON or parse); on failure
     * neither the activated flag nor the saved account changes.
     */
    public static ConnectionInfo activate(Context context, String url) {
        try {
            String nonce = newNonce();
            JSONObject body = new JSONObject();
            body.put("app_package_name", context.getPackageName());
            body.put("app_ver_code", getAppVersionCode(context));
            body.put("app_ver_name", getAppVersionName(context));
            body.put("device_id", getDeviceId(context));
            body.put("country", getCountryCode(context));
            body.put("nonce", nonce);
            String response = ApiHttpClient.getInstance().post(url, authHeaders(context, nonce), body);
            ConnectionInfo info = AppTypeHelper.getApiService().parseUserInfo(new JSONObject(response));
            ConnectionInfo saved = loadUserInfo(context);
            // When the reply's userId matches the saved account, the saved membership is carried
            // over, so a reactivation keeps it until requestRemain refreshes it.
            if (saved != null && saved.userId == info.userId) {
                info.setMembership(saved.getMembership());
            }
            // The flag and the account are stored only after the reply has been parsed.
            PreferenceStore.getInstance().setActivated(true);
            saveConnectionInfo(context, info);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Asks the API for the membership of info and keeps it in info. */
    public static boolean requestRemain(Context context, ConnectionInfo info, String url) {
        // Null info sends nothing. Success needs a reply with code 0 and a data object; any other
        // reply or exception returns false and leaves the membership and the update time as they
        // were.
        if (info == null) {
            return false;
        }
        try {
            String nonce = newNonce();
            JSONObject body = new JSONObject();
            body.put("uid", info.uid);
            body.put("user_id", info.userId);
            body.put("token", info.token);
            body.put("nonce", nonce);
            JSONObject reply = new JSONObject(ApiHttpClient.getInstance().post(url, authHeaders(context, nonce), body));
            if (reply.optInt("code", -1) != 0 || !reply.has("data")) {
                return false;
            }
            // Gson maps the data object onto a new Membership that replaces the old one; the
            // update time is recorded only on this path.
            info.setMembership(new Gson().fromJson(reply.getJSONObject("data").toString(), Membership.class));
            PreferenceStore.getInstance().setUpdateUserInfoTime(System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Makes info the current account and keeps it across restarts. */
    public static void saveConnectionInfo(Context context, ConnectionInfo info) {
        // SdkState is set first, so this process sees the account before the preference write.
        // Null clears both, storing "", which loadUserInfo reads back as no account.
        SdkState.vpnConnection = info;
        Prefs.putString(context, KEY_CONNECTION_INFO, info == null ? "" : new Gson().toJson(info));
    }

    public static ConnectionInfo loadUserInfo(Context context) {
        // Called for its side effect: it loads or creates the device id, so getTestUser has a
        // value once the saved account has been read.
        getDeviceId(context);
        String json = Prefs.getString(context, KEY_CONNECTION_INFO);
        // Empty or missing JSON gives null, for example after saveConnectionInfo(context, null).
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, ConnectionInfo.class);
    }

    /** The X-Auth-Token of a request: SHA-256 of the package name and the request's nonce. */
    public static String buildAuthToken(Context context, String nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The UTF-8 bytes of the package name followed directly by the nonce are hashed with
            // no separator; package a.b with nonce 42 hashes the text a.b42.
            byte[] hash = digest.digest((context.getPackageName() + nonce).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xFF turns the signed byte into 0..255, so each byte prints as exactly two
                // lower-case hex digits: 64 characters for the 32-byte digest.
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure gives the fixed token "-" instead of an exception, so the request still
            // goes out.
            return "-";
        }
    }

    public static Map<String, String> buildRequestHeaders(Context context) {
        // Each call draws a new nonce, so headers from two calls differ.
        return authHeaders(context, newNonce());
    }

    /**
     * Both headers come from one nonce because the token is derived from it.
     */
    private static Map<String, String> authHeaders(Context context, String nonce) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", buildAuthToken(context, nonce));
        headers.put("X-Auth-Nonce", nonce);
        return headers;
    }

    private static String newNonce() {
        // A decimal string from 0 to 9999999, without zero padding, drawn from a new Random on
        // each call.
        return String.valueOf(new Random().nextInt(10000000));
    }

    private static synchronized String getDeviceId(Context context) {
        // Lookup order is memory, then the saved preference, then ANDROID_ID, then a random UUID.
        // A value found outside preferences is saved there, so later runs reuse it. synchronized
        // stops two concurrent first calls from creating different ids.
        if (deviceId == null) {
            deviceId = Prefs.getString(context, "device_id");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                }
                Prefs.putString(context, "device_id", deviceId);
            }
        }
        return deviceId;
    }

    /** The user this device is known as, "" before the saved account is loaded. */
    public static String getTestUser() {
        return deviceId == null ? "" : deviceId;
    }

    private static Bundle getMetaData(Context context) {
        // Null on any lookup failure, and also when the manifest declares no meta-data.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMetaString(Context context, String key, String def) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // A value of any type becomes text, so an integer entry 5 gives "5"; a missing key or
        // missing meta-data gives def.
        return value == null ? def : String.valueOf(value);
    }

    public static int getMetaInt(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // Bundle.getInt gives 0 for a missing key or a non-integer value, the same as when
        // meta-data is absent, so 0 cannot be told apart from unset.
        return metaData == null ? 0 : metaData.getInt(key);
    }

    public static int getAppVersionCode(Context context) {
        try {
            // A lookup failure gives 0. The value is sent on activation and stored beside the
            // valid server list.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Upper-case ISO country of the SIM, the network or the locale; "" when unknown. */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The chain runs SIM country, then network country, then the default locale; a SIM value
        // of "" and a network value of "de" give "DE".
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static String getNetworkCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike getCountryCode, this returns the raw value, and null when there is no
        // TelephonyManager.
        return tm == null ? null : tm.getNetworkCountryIso();
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** "wifi", "mobile" or "none". */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, Ethernet for example, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return "wifi".equals(getNetworkType(context));
    }

    public static String getFilePath(Context context, String name) {
        // A path inside the app's private files directory; the file need not exist.
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static String readAssetText(Context context, String name) {
        try {
            // The stream is closed in finally whether the read succeeds or not; any failure, a
            // missing asset included, gives null.
            InputStream in = context.getAssets().open(name);
            try {
                return new String(ApiHttpClient.readFully(in), "UTF-8");
            } finally {
                FileIo.closeQuietly(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static long getUtcDayStartMillis() {
        // Zeroes the time fields on a UTC calendar, so any moment of a UTC day gives that day's
        // 00:00:00.000 UTC in epoch millis.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Whether the last full ping of all servers is less than 30 minutes old. */
    public static boolean isWithinPingPeriod(long lastFullPing) {
        // A lastFullPing of 0 or less means never pinged. A negative age, from a timestamp in the
        // future, also counts as expired. A ping 10 minutes ago gives true; exactly 30 minutes ago
        // gives false.
        long age = System.currentTimeMillis() - lastFullPing;
        return lastFullPing > 0 && age >= 0 && age < 30 * 60 * 1000L;
    }

    /** Whether the saved valid MTU is unset or older than the given days. */
    public static boolean shouldSaveValidMtu(Context context, int days) {
        long saved = Prefs.getLong(context, "save_valid_mtu_millis", 0);
        // Unset (0) always needs saving. Otherwise, with days 7 the limit is 604800000 ms, so a
        // value saved 8 days ago needs saving again.
        return saved <= 0 || System.currentTimeMillis() - saved > days * 24 * 3600 * 1000L;
    }

    /** Takes the API URL lists from remote config ("api_urls": {"servers": [..], "backup_servers": [..]}). */
    public static void loadBackupServers() {
        // Without the remote config the current lists stay as they are.
        JSONObject config = FirebaseConfigManager.getRemoteJson("api_urls");
        if (config == null) {
            return;
        }
        // A missing array becomes an empty list rather than null, so that list replaces whatever
        // was set before.
        ApiUrlManager.setServers(toStrings(config.optJSONArray("servers")));
        ApiUrlManager.setBackupServers(toStrings(config.optJSONArray("backup_servers")));
    }

    private static List<String> toStrings(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public static List<VpnServer> loadValidServers(Context context) {
        // Reads the file that saveValidServers writes.
        return FileIo.readList(getFilePath(context, "server_valid.ser"));
    }

    /** Keeps the servers that answered the ping, fastest first, for this app version. */
    public static void saveValidServers(Context context, List<VpnServer> servers) {
        // Sorts a copy, so the caller's list keeps its order.
        List<VpnServer> sorted = new ArrayList<>(servers);
        Collections.sort(sorted, new Comparator<VpnServer>() {
            @Override
            public int compare(VpnServer a, VpnServer b) {
                // A negative ping sorts as Integer.MAX_VALUE, so those servers go last: pings 120,
                // -1, 45 become 45, 120, -1. The sort is stable, so servers with equal pings keep
                // their input order.
                long pa = a.ping < 0 ? Integer.MAX_VALUE : a.ping;
                long pb = b.ping < 0 ? Integer.MAX_VALUE : b.ping;
                return Long.compare(pa, pb);
            }
        });
        // The sorted list becomes the in-memory list and is also written to file.
        SdkState.availableServers = sorted;
        FileIo.writeList(getFilePath(context, "server_valid.ser"), sorted);
        // The version code stored beside the file records which app build wrote it.
        Prefs.putInt(context, "version_code_server_valid", getAppVersionCode(context));
    }

    public static Collection<VpnServer> loadVisibleServers(Context context) {
        return FileIo.<VpnServer>readList(getFilePath(context, "server_visible.ser"));
    }

    /** The country codes of the list. */
    public static void saveCountries(Context context, List<VpnServer> servers) {
        // A set, so each code appears once however many servers share it; the previous set is
        // replaced, not merged.
        Set<String> countries = new HashSet<>();
        for (VpnServer server : servers) {
            countries.add(server.flag);
        }
        SdkState.countryCodes = countries;
    }

    /** The profiles of each country and area: free, VIP and festival servers apart. */
    public static void saveServerAreas(Context context, List<VpnServer> servers) {
        Map<String, List<VpnProfile>> free = new HashMap<>();
        Map<String, List<VpnProfile>> vip = new HashMap<>();
        Map<String, List<VpnProfile>> ext = new HashMap<>();
        for (VpnServer server : servers) {
            // EXT goes to ext, VIP to vip, and any other type, null included, to free.
            Map<String, List<VpnProfile>> map = server.serverType == PlanType.EXT ? ext
                    : server.serverType == PlanType.VIP ? vip : free;
            // Flag and area joined by a colon, so flag us with area west gives us:west; servers
            // with the same key are grouped in input order.
            String key = server.flag + ":" + server.area;
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<VpnProfile>());
            }
            map.get(key).add(toProfile(server));
        }
        // All three maps are replaced together, so a plan with no servers in the input ends up
        // with an empty map.
        SdkState.freeAreaProfiles = free;
        SdkState.vipAreaProfiles = vip;
        SdkState.extAreaProfiles = ext;
    }

    public static List<VpnProfile> toServerItems(List<VpnServer> servers) {
        List<VpnProfile> items = new ArrayList<>();
        for (VpnServer server : servers) {
            items.add(toProfile(server));
        }
        return items;
    }

    public static VpnProfile toProfile(VpnServer server) {
        // Null in gives null out.
        if (server == null) {
            return null;
        }
        VpnProfile profile = new VpnProfile();
        profile.setIp(server.host);
        profile.setCountry(server.country);
        profile.setFlag(server.flag);
        profile.setArea(server.area);
        profile.setPing(server.ping);
        // Available only with a non-negative ping and at least one port in the sub-server list;
        // ping 80 with no ports is unavailable.
        profile.setAvailable(server.ping >= 0 && server.getSubServers() != null && !server.getSubServers().isEmpty());
        profile.setPlanType(server.serverType);
        profile.setVip(server.vip);
        return profile;
    }

    /**
     * The profiles of the plan among servers, and with includeOther those of the plan shown beside
     * it: VIP beside free, festival beside VIP, VIP beside festival.
     */
    public static List<VpnProfile> filterByPlan(List<VpnServer> servers, PlanType plan, boolean includeOther) {
        // Every plan other than VIP pairs with VIP, and VIP pairs with EXT.
        PlanType other = plan == PlanType.VIP ? PlanType.EXT : PlanType.VIP;
        List<VpnProfile> profiles = new ArrayList<>();
        for (VpnServer server : servers) {
            if (server.serverType == plan || (includeOther && server.serverType == other)) {
                profiles.add(toProfile(server));
            }
        }
        return profiles;
    }

    /**
     * The first profile from fromIndex of the plan, country (name or code) and area; an empty
     * country or area matches any. With includeSameCC another area of the country will do.
     */
    public static VpnProfile pickProfile(PlanType plan, String country, String area, List<VpnProfile> profiles,
                                          int fromIndex, boolean includeSameCC) {
        // The first pass needs the exact area; a negative fromIndex starts at 0.
        for (int i = Math.max(0, fromIndex); i < profiles.size(); i++) {
            if (matches(profiles.get(i), plan, country, area)) {
                return profiles.get(i);
            }
        }
        // The second pass runs only with includeSameCC and drops the area test. For JP/osaka,
        // US/west, US/east with country US and area east, the first pass returns US/east; with
        // area north and includeSameCC, the second returns US/west. No match, or fromIndex past
        // the end, gives null.
        for (int i = Math.max(0, fromIndex); includeSameCC && i < profiles.size(); i++) {
            if (matches(profiles.get(i), plan, country, null)) {
                return profiles.get(i);
            }
        }
        return null;
    }

    private static boolean matches(VpnProfile profile, PlanType plan, String country, String area) {
        // The plan must be equal. country is compared without case against both the profile's
        // country and its flag, so either form matches.
        return profile.getPlanType() == plan
                && (TextUtils.isEmpty(country) || country.equalsIgnoreCase(profile.getCountry())
                || country.equalsIgnoreCase(profile.getFlag()))
                && (TextUtils.isEmpty(area) || area.equalsIgnoreCase(profile.getArea()));
    }

    /** Writes cacheDir/client.conf for the port at portIndex of server; false when there is none. */
    public static boolean prepareVpn(Context context, VpnServer server, int portIndex) {
        // A null server or an index outside the port list returns false before anything is
        // written.
        if (server == null || portIndex < 0 || portIndex >= server.getSubServers().size()) {
            return false;
        }
        ServerPort port = server.getSubServers().get(portIndex);
        StringBuilder conf = new StringBuilder();
        conf.append("client\ndev tun\nnobind\npersist-key\nverb 3\n");
        // Protocol "tcp" becomes tcp-client; any other value, null included, becomes udp.
        conf.append("proto ").append("tcp".equals(port.protocol) ? "tcp-client" : "udp").append('\n');
        conf.append("remote ").append(server.host).append(' ').append(port.port).append('\n');
        // A positive saved valid_mtu is used first, otherwise the server's lastPing field. If
        // neither is positive, no tun-mtu line is written.
        int mtu = Prefs.getInt(context, "valid_mtu", -1);
        if (mtu <= 0) {
            mtu = server.lastPing;
        }
        if (mtu > 0) {
            conf.append("tun-mtu ").append(mtu).append('\n');
        }
        // Only OpenVpnConfig ports add the key line, when the key is set, and tls-mtu, when it is
        // positive.
        if (port instanceof OpenVpnConfig) {
            if (port.key != null) {
                conf.append("scramble obfuscate ").append(port.key).append('\n');
            }
            if (((OpenVpnConfig) port).controlChannelMtu > 0) {
                conf.append("tls-mtu ").append(((OpenVpnConfig) port).controlChannelMtu).append('\n');
            }
        }
        try {
            // Overwrites client.conf in the cache dir on every call; a write failure returns
            // false.
            FileIo.writeText(new File(context.getCacheDir(), "client.conf").getAbsolutePath(), conf.toString(), "UTF-8");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
