/*
 * StubServer: a stand-in for the VPN API server that can't be had.
 *
 * It runs on loopback only and computes every answer from the requests it gets:
 *  - HTTP API (base http://127.0.0.1:PORT/abc): device activation, membership queries,
 *    server list, ping / connection reports, purchase verification, account sign-in/out,
 *    trial bonus, and /ads/<name> images. Users, purchases and accounts live in memory.
 *  - VPN-server side: for every server host/port in the data file it binds a UDP socket
 *    and a TCP socket and answers the client's hard-reset probe (see answerProbe()).
 *
 * Data file: stubs/stubserver/servers.json (system property "stubserver.data"),
 * ads folder: stubs/stubserver/ads (system property "stubserver.ads"), both relative to
 * the working directory. Java 8, JDK + org.json only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int DEFAULT_PORT = 18321;
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final int OP_CLIENT_RESET = 0x38, OP_SERVER_RESET = 0x40;

    /** Path -> required HTTP method (paths compared without trailing slash). */
    private static final Map<String, String> ROUTES = new HashMap<String, String>();
    static {
        for (String p : new String[]{"/abc/activate", "/abc/v3/query/data/remains", "/abc/service/ping",
                "/abc/service/conn_record", "/abc/v3/service/buy", "/mms/account/v1/oauth/login",
                "/mms/account/v1/oauth/logout", "/abc/service/bonus"}) ROUTES.put(p, "POST");
        ROUTES.put("/abc/query/servers_list_opt", "GET");
    }

    /** A membership; immutable, replaced as a whole. */
    private static final class Membership {
        final long expire; final String productId; final int serviceType; final boolean autoRenew;
        Membership(long expire, String productId, int serviceType, boolean autoRenew) {
            this.expire = expire; this.productId = productId; this.serviceType = serviceType; this.autoRenew = autoRenew;
        }
    }

    private static final class User {
        int uid, userId; String token, deviceId, pkg, country, activatedAt;
        Membership membership;                              // null = never had one
        final Set<String> accounts = new LinkedHashSet<String>(); // currently linked platform uids
    }

    private static final class Purchase {
        final int userId; final Membership membership;
        Purchase(int userId, Membership m) { this.userId = userId; this.membership = m; }
    }

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<Closeable>());
    private final List<Thread> listeners = Collections.synchronizedList(new ArrayList<Thread>());
    private final List<JSONObject> connRecords = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> pingReports = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String> probes = Collections.synchronizedList(new ArrayList<String>());
    // Mutable state below is guarded by "this".
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final Map<String, Integer> deviceToUser = new HashMap<String, Integer>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private final Map<String, Set<Integer>> accountUsers = new HashMap<String, Set<Integer>>(); // every user ever linked
    private int nextUserId = 1001;

    private volatile boolean running;
    private HttpServer http;
    private ExecutorService httpPool;
    private JSONObject data;
    private File adsDir;

    public StubServer(int httpPort) { this.requestedPort = httpPort; }

    public static void main(String[] args) throws Exception {
        final StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() { s.stop(); } }));
        log("listening on http://127.0.0.1:" + s.getPort() + "/abc");
        Thread.currentThread().join(); // run until killed
    }

    // ------------------------------------------------------------------ lifecycle

    public synchronized void start() throws IOException {
        if (running) return;
        File dataFile = new File(System.getProperty("stubserver.data", "stubs/stubserver/servers.json"));
        adsDir = new File(System.getProperty("stubserver.ads", "stubs/stubserver/ads"));
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        if (data.optJSONObject("DEFAULT") == null) throw new IOException("data file has no DEFAULT entry: " + dataFile);
        running = true;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        httpPool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        http.setExecutor(httpPool);
        http.createContext("/", this::handle);
        http.start();
        bindVpnSockets();
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        http.stop(0);
        httpPool.shutdownNow();
        List<Closeable> all;
        synchronized (sockets) { all = new ArrayList<Closeable>(sockets); sockets.clear(); }
        for (Closeable c : all) try { c.close(); } catch (IOException ignored) { }
        // A socket is only released once its blocked accept()/receive() returns: wait so a restart can rebind.
        List<Thread> threads;
        synchronized (listeners) { threads = new ArrayList<Thread>(listeners); listeners.clear(); }
        for (Thread t : threads) try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
    }

    public int getPort() { return http.getAddress().getPort(); }

    // ------------------------------------------------------------------ accessors for tests

    public List<JSONObject> getConnRecords() { synchronized (connRecords) { return new ArrayList<JSONObject>(connRecords); } }
    public List<JSONObject> getPingReports() { synchronized (pingReports) { return new ArrayList<JSONObject>(pingReports); } }
    public List<String> getProbes() { synchronized (probes) { return new ArrayList<String>(probes); } }

    /** Snapshot of a user (null if unknown): uid, user_id, token, device_id, accounts, membership or none. */
    public synchronized JSONObject getUser(int userId) {
        User u = users.get(userId);
        if (u == null) return null;
        JSONObject o = obj("uid", u.uid, "user_id", u.userId, "token", u.token, "device_id", u.deviceId,
                "app_package_name", u.pkg, "country", u.country, "activated_at", u.activatedAt,
                "accounts", new JSONArray(u.accounts));
        if (u.membership != null) put(o, "membership", memberData(u.membership, System.currentTimeMillis()));
        return o;
    }

    /** user_id owning a verified purchaseToken, or -1. */
    public synchronized int getPurchaseOwner(String purchaseToken) {
        Purchase p = purchases.get(purchaseToken);
        return p == null ? -1 : p.userId;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status;
        try {
            status = dispatch(ex, method, path);
        } catch (JSONException e) {
            status = replySafe(ex, 400, obj("code", -1, "msg", "bad JSON: " + e.getMessage()));
        } catch (Exception e) {
            status = replySafe(ex, 500, obj("code", -1, "msg", String.valueOf(e)));
        } finally {
            ex.close();
        }
        log(method + " " + ex.getRequestURI() + " -> " + status);
    }

    private int dispatch(HttpExchange ex, String method, String path) throws Exception {
        if (path.startsWith("/ads/")) {
            return "GET".equals(method) ? serveAd(ex, path.substring(5)) : reply(ex, 405, obj("code", 405));
        }
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String want = ROUTES.get(p);
        if (want == null) return reply(ex, 404, obj("code", 404, "msg", "not found"));
        if (!want.equals(method)) return reply(ex, 405, obj("code", 405, "msg", "use " + want));
        if (p.equals("/abc/query/servers_list_opt")) return serversList(ex, query(ex));
        JSONObject b = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        switch (p) {
            case "/abc/activate": return activate(ex, b);
            case "/abc/v3/query/data/remains": return remains(ex, b);
            case "/abc/service/ping": pingReports.add(b); return reply(ex, 200, obj("code", 0));
            case "/abc/service/conn_record": connRecords.add(b); return reply(ex, 200, obj("code", 0));
            case "/abc/v3/service/buy": return buy(ex, b);
            case "/mms/account/v1/oauth/login": return login(ex, b);
            case "/mms/account/v1/oauth/logout": return logout(ex, b);
            default: return bonus(ex, b); // "/abc/service/bonus"
        }
    }

    private int activate(HttpExchange ex, JSONObject b) throws IOException {
        if (!authOk(ex, b.optString("app_package_name", null), b.optString("nonce", null))) return unauthorized(ex);
        String device = b.optString("device_id", "");
        if (device.isEmpty()) return reply(ex, 400, obj("code", -1, "msg", "device_id required"));
        JSONObject out;
        synchronized (this) {
            Integer known = deviceToUser.get(device);
            User u = known != null ? users.get(known) : null;
            if (u == null) {
                u = new User();
                u.userId = nextUserId++;
                u.uid = 500000 + u.userId; // distinct from user_id on purpose
                u.token = hex(randomBytes(16));
                u.deviceId = device;
                u.activatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                users.put(u.userId, u);
                deviceToUser.put(device, u.userId);
            }
            u.pkg = b.optString("app_package_name");
            u.country = b.optString("country");
            out = obj("uid", u.uid, "token", u.token, "activated_at", u.activatedAt, "user_id", u.userId);
        }
        return reply(ex, 200, out);
    }

    private int remains(HttpExchange ex, JSONObject b) throws IOException {
        User u = findUser(b);
        if (u == null) return unauthorized(ex);
        String pkg = b.optString("app_package_name", u.pkg);
        if (!authOk(ex, pkg, b.optString("nonce", null))) return unauthorized(ex);
        JSONObject d;
        synchronized (this) { d = memberData(u.membership, System.currentTimeMillis()); }
        return reply(ex, 200, obj("code", 0, "data", d));
    }

    private int serversList(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!authOk(ex, q.get("app_package_name"), q.get("nonce"))) return unauthorized(ex);
        String c = q.get("country") == null ? "DEFAULT" : q.get("country").trim().toUpperCase(Locale.ROOT);
        if (c.isEmpty() || data.optJSONObject(c) == null) c = "DEFAULT";
        return reply(ex, 200, obj(c, data.optJSONObject(c)));
    }

    private int buy(HttpExchange ex, JSONObject b) throws IOException {
        User u = findUser(b);
        if (u == null) return reply(ex, 200, obj("code", 1, "msg", "unknown user"));
        String token = b.optString("purchaseToken", "");
        if (token.isEmpty()) return reply(ex, 200, obj("code", 1, "msg", "purchaseToken required"));
        long now = System.currentTimeMillis();
        int code;
        Membership m;
        synchronized (this) {
            Purchase p = purchases.get(token);
            if (p != null && p.userId != u.userId) return reply(ex, 200, obj("code", 3, "msg", "purchase used by another user"));
            if (p != null) {
                code = 2;
                m = p.membership;
            } else {
                String product = b.optString("productId", "");
                long start = b.optLong("purchaseTime", 0);
                m = new Membership((start > 0 ? start : now) + durationMs(product), product,
                        b.optInt("service_type", 0), product.startsWith("sub_") || product.startsWith("vpn_sub_"));
                purchases.put(token, new Purchase(u.userId, m));
                u.membership = m;
                code = 0;
            }
        }
        JSONObject d = memberData(m, now);
        put(d, "user_id", u.userId);
        return reply(ex, 200, obj("code", code, "data", d));
    }

    private static long durationMs(String productId) {
        String p = productId.toLowerCase(Locale.ROOT);
        if (p.contains("week")) return 7 * DAY_MS;
        if (p.contains("year")) return 365 * DAY_MS;
        if (p.contains("vpn_day_180")) return 180 * DAY_MS;
        return 30 * DAY_MS; // "vpn_day_30" and anything else
    }

    private int login(HttpExchange ex, JSONObject b) throws IOException {
        User u = findUser(b);
        if (u == null) return unauthorized(ex);
        String account = b.optString("platform_uid", "");
        if (account.isEmpty()) return reply(ex, 400, obj("code", -1, "msg", "platform_uid required"));
        JSONObject out = obj("code", 0);
        synchronized (this) {
            Set<Integer> linked = accountUsers.get(account);
            if (linked == null) accountUsers.put(account, linked = new LinkedHashSet<Integer>());
            linked.add(u.userId);
            u.accounts.add(account);
            // The account's memberships count: take the furthest one among all users ever linked to it.
            Membership best = null;
            for (Integer id : linked) {
                Membership m = users.get(id).membership;
                if (m != null && (best == null || m.expire > best.expire)) best = m;
            }
            addVip(out, best);
        }
        return reply(ex, 200, out);
    }

    private int logout(HttpExchange ex, JSONObject b) throws IOException {
        User u = findUser(b);
        if (u == null) return unauthorized(ex);
        JSONObject out = obj("code", 0);
        synchronized (this) {
            u.accounts.clear(); // the account keeps its history (accountUsers) so its purchases stay with it
            addVip(out, u.membership);
        }
        return reply(ex, 200, out);
    }

    private int bonus(HttpExchange ex, JSONObject b) throws IOException {
        User u = findUser(b);
        if (u == null) return reply(ex, 200, obj("code", 1, "msg", "unknown user"));
        if (!"trial_vip".equals(b.optString("type"))) return reply(ex, 200, obj("code", 2, "msg", "unsupported type"));
        int seconds = Math.min(24 * 3600, 3600 * Math.max(1, b.optInt("rank", 1)));
        long now = System.currentTimeMillis();
        synchronized (this) {
            Membership old = u.membership;
            boolean live = old != null && old.expire > now;
            u.membership = new Membership((live ? old.expire : now) + seconds * 1000L,
                    live && !old.productId.isEmpty() ? old.productId : "trial_vip",
                    live ? old.serviceType : 0, live && old.autoRenew);
        }
        return reply(ex, 200, obj("code", 0, "bonusBytes", 0, "bonusSeconds", seconds));
    }

    private int serveAd(HttpExchange ex, String name) throws IOException {
        File f = new File(adsDir, name);
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") || name.contains("..") || !f.isFile())
            return reply(ex, 404, obj("code", 404, "msg", "no such ad"));
        return send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
    }

    // ------------------------------------------------------------------ HTTP helpers

    /** Finds the user named by user_id whose token (and uid, if a positive one is given) match; null otherwise. */
    private synchronized User findUser(JSONObject b) {
        User u = users.get(b.optInt("user_id", -1));
        if (u == null || !u.token.equals(b.optString("token"))) return null;
        int uid = b.optInt("uid", 0); // optional; a positive uid must belong to that user
        if (uid > 0 && uid != u.uid) return null;
        return u;
    }

    private static boolean authOk(HttpExchange ex, String pkg, String nonce) {
        String given = ex.getRequestHeaders().getFirst("X-Auth-Token");
        return given != null && pkg != null && nonce != null && given.trim().equals(sha256Hex(pkg + nonce));
    }

    private static JSONObject memberData(Membership m, long now) {
        return obj("request_time", now,
                "remain_time", m == null ? 0L : Math.max(0L, m.expire - now),
                "expire_time", m == null ? 0L : m.expire,
                "product_id", m == null ? "" : m.productId,
                "service_type", m == null ? 0 : m.serviceType,
                "auto_renewing", m != null && m.autoRenew);
    }

    private static void addVip(JSONObject out, Membership m) {
        if (m == null || m.expire <= System.currentTimeMillis()) return;
        put(out, "vip", obj("product_id", m.productId, "expire_at_ms", m.expire, "auto_renew_status", m.autoRenew ? 1 : 0));
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private int unauthorized(HttpExchange ex) throws IOException {
        return reply(ex, 401, obj("code", 401, "msg", "unauthorized"));
    }

    private static int reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        return send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int replySafe(HttpExchange ex, int status, JSONObject body) {
        try { return reply(ex, status, body); } catch (IOException e) { return status; }
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
        return status;
    }

    // ------------------------------------------------------------------ VPN-server side

    /** Binds UDP + TCP on every port of every server's effective config (own config, else its entry's). */
    private void bindVpnSockets() {
        Set<String> seen = new HashSet<String>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            JSONObject entry = data.optJSONObject(keys.next());
            if (entry == null) continue;
            JSONObject cfg = entry.optJSONObject("config");
            bindServers(entry.optJSONArray("servers"), cfg, seen);
            bindServers(entry.optJSONArray("vip_servers"), cfg, seen);
            JSONArray ext = entry.optJSONArray("ext");
            for (int i = 0; ext != null && i < ext.length(); i++) {
                JSONObject tag = ext.optJSONObject(i);
                if (tag != null) bindServers(tag.optJSONArray("servers"), cfg, seen);
            }
        }
    }

    private void bindServers(JSONArray servers, JSONObject entryCfg, Set<String> seen) {
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject s = servers.optJSONObject(i);
            if (s == null) continue;
            String host = s.optString("host");
            JSONObject cfg = s.optJSONObject("config") != null ? s.optJSONObject("config") : entryCfg;
            if (!host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) { log("skip non-loopback host " + host); continue; }
            if (cfg == null) continue;
            bindPorts(host, cfg.optJSONObject("ports"), null, seen);
            JSONObject prior = cfg.optJSONObject("prior_ports");
            if (prior != null) bindPorts(host, prior, prior.optString("obscure-key", ""), seen);
        }
    }

    private void bindPorts(String host, JSONObject ports, String key, Set<String> seen) {
        if (ports == null) return;
        Set<Integer> all = new TreeSet<Integer>();
        for (String proto : new String[]{"udp", "tcp"}) {
            JSONArray a = ports.optJSONArray(proto);
            for (int i = 0; a != null && i < a.length(); i++) all.add(a.optInt(i));
        }
        for (int port : all) {
            if (port <= 0 || !seen.add(host + ":" + port)) continue;
            try { openUdp(host, port, key); } catch (IOException e) { log("skip udp " + host + ":" + port + ": " + e.getMessage()); }
            try { openTcp(host, port, key); } catch (IOException e) { log("skip tcp " + host + ":" + port + ": " + e.getMessage()); }
        }
    }

    private void openUdp(final String host, final int port, final String key) throws IOException {
        final DatagramSocket ds = new DatagramSocket(null); // no SO_REUSEADDR: a second instance must not share the port
        try { ds.bind(new InetSocketAddress(InetAddress.getByName(host), port)); } catch (IOException e) { ds.close(); throw e; }
        sockets.add(ds);
        listeners.add(daemon("stub-udp-" + host + ":" + port, () -> {
            byte[] buf = new byte[2048];
            while (running) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    ds.receive(in);
                    byte[] out = answerProbe(Arrays.copyOf(buf, in.getLength()), key);
                    if (out == null) continue;
                    ds.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    probeAnswered(host + ":" + port + "/udp");
                } catch (IOException e) {
                    if (ds.isClosed()) return;
                }
            }
        }));
    }

    private void openTcp(final String host, final int port, final String key) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        try { ss.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50); } catch (IOException e) { ss.close(); throw e; }
        sockets.add(ss);
        listeners.add(daemon("stub-tcp-" + host + ":" + port, () -> {
            while (running) {
                final Socket c;
                try { c = ss.accept(); } catch (IOException e) { if (ss.isClosed()) return; continue; }
                sockets.add(c);
                daemon("stub-tcp-conn-" + host + ":" + port, () -> serveTcp(c, host + ":" + port + "/tcp", key));
            }
        }));
    }

    /** One TCP connection: [2-byte big-endian length (never XORed)][packet], possibly several. */
    private void serveTcp(Socket c, String label, String key) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            while (running) {
                int len = in.readUnsignedShort();
                if (len == 0 || len > 4096) break;
                byte[] pkt = new byte[len];
                in.readFully(pkt);
                byte[] reply = answerProbe(pkt, key);
                if (reply == null) continue;
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
                probeAnswered(label);
            }
        } catch (IOException ignored) {
            // peer closed or stop()
        } finally {
            sockets.remove(c);
            try { c.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Client probe (after de-obscuring): [0x38][8-byte nonce][5 zero bytes].
     * Reply: [0x40][8-byte random session id][0x01][4-byte packet id 0][client nonce], obscured
     * the same way. Returns null (no answer) for anything that is not a client reset.
     */
    private byte[] answerProbe(byte[] packet, String key) {
        byte[] p = xor(packet.clone(), key);
        if (p.length < 9 || (p[0] & 0xff) != OP_CLIENT_RESET) return null;
        byte[] r = new byte[22];
        r[0] = (byte) OP_SERVER_RESET;
        System.arraycopy(randomBytes(8), 0, r, 1, 8);
        r[9] = 0x01;
        System.arraycopy(p, 1, r, 14, 8);
        return xor(r, key);
    }

    /** byte i ^= key.charAt(i % key.length()); no-op for a null/empty key (plain ports). */
    private static byte[] xor(byte[] b, String key) {
        if (key == null || key.isEmpty()) return b;
        for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ key.charAt(i % key.length()));
        return b;
    }

    private void probeAnswered(String label) {
        probes.add(label);
        log("probe answered " + label);
    }

    // ------------------------------------------------------------------ small utilities

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Builds a JSONObject from key/value pairs (org.json's put throws a checked exception on Android). */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String sha256Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private static void log(String line) {
        System.out.println("[stubserver] " + Instant.now().truncatedTo(ChronoUnit.MILLIS) + " " + line);
    }
}
