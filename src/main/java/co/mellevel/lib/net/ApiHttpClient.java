/*
 * Sends HTTP GET and POST requests for API calls and returns the response body as a UTF-8 string.
 * The shared instance routes post, requestRaw and get into execute, which opens a connection
 * through openConnection, writes any body, checks the status and reads the reply with readFully,
 * retrying only after I/O failures. A successful reply is also checked for interception: a changed
 * final URL, or a non-JSON body from one of the app's API hosts, sets SdkState.apiIntercepted and
 * throws. The first connection installs process-wide default SSL and hostname settings for
 * HttpsURLConnection.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.helper.ApiService;
import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.RedirectedException;
import co.mellevel.lib.model.RespNotJsonException;
import co.mellevel.lib.utils.SdkState;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through getInstance, so settings changed with the setters apply to every caller
 * sharing the instance.
 */
public class ApiHttpClient {

    public static final String TAG = "co.mellevel.lib.net.d";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ApiHttpClient instance;
    /**
     * Applied to both the connect and the read timeout of each new connection, in milliseconds, so
     * one attempt can wait up to 12 s to connect and up to 12 s for each blocking read.
     */
    private int timeoutMs = 12000;
    /**
     * Total number of attempts, not extra retries: with 2, execute tries once and retries once
     * after an IOException.
     */
    private int maxRetries = 2;
    /**
     * Only when true does the trust manager also check the server certificate's validity dates; it
     * starts false.
     */
    private boolean verifyCertificates = false;
    /**
     * Built on the first openConnection call and reused after that; while it is null the next call
     * rebuilds it and reinstalls the process-wide defaults.
     */
    private SSLSocketFactory sslSocketFactory;
    private boolean debug = false;
    /**
     * Stays null until setErrorListener gets a non-null listener; execute then reports status 521
     * through it.
     */
    private ErrorCodeListener errorListener;

    /**
     * Re-applies the field defaults through the setters, so a new instance starts with 2 attempts
     * and a 12000 ms timeout.
     */
    private ApiHttpClient() {
        setMaxRetries(maxRetries);
        setTimeout(timeoutMs);
    }

    /**
     * The unsynchronized read serves the common case, and the second null check inside the lock
     * stops two threads that both saw null from each building an instance.
     */
    public static ApiHttpClient getInstance() {
        if (instance == null) {
            synchronized (ApiHttpClient.class) {
                if (instance == null) {
                    instance = new ApiHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * A null listener is ignored, so an existing listener cannot be cleared this way; returns the
     * shared instance for chaining.
     */
    public ApiHttpClient setErrorListener(ErrorCodeListener listener) {
        if (listener != null) {
            this.errorListener = listener;
        }
        return instance;
    }

    public String post(String url, JSONObject params) throws URISyntaxException, JSONException, IOException {
        return post(url, null, params);
    }

    /**
     * A null params is sent as the empty object {}; the JSON text is encoded as UTF-8 and sent
     * with a JSON content type, and the non-null body makes execute issue a POST.
     */
    public String post(String url, Map<String, String> headers, JSONObject params) throws URISyntaxException, JSONException, IOException {
        if (params == null) {
            params = new JSONObject();
        }

        if (debug) {
            Log.d(TAG, "POSTING to:" + url);
            Log.v(TAG, params.toString());
        }

        return requestRaw(url, headers, params.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
    }

    /**
     * A non-null content makes execute send a POST, and a null contentType falls back to form
     * encoding there.
     */
    public String requestRaw(String url, Map<String, String> headers, byte[] content, String contentType) throws URISyntaxException, IOException {
        return execute(url, headers, content, contentType);
    }

    /**
     * Passing null content makes execute leave the method at HttpURLConnection's default, GET.
     */
    public String get(String url, Map<String, String> headers) throws URISyntaxException, IOException {
        if (debug) Log.d(TAG, "GETTING:" + url);
        String result = execute(url, headers, null, null);
        if (debug) Log.d(TAG, "RESPONSE:" + result);
        return result;
    }

    /**
     * Returns the body on the first success; 401, a redirect or a non-JSON app reply throw at
     * once, any other non-2xx status throws an IOException without a retry, and only IOExceptions
     * lead to another attempt until maxRetries attempts are used.
     */
    private String execute(String url, final Map<String, String> headers, final byte[] content, String contentType) throws IOException {
        int attempt = 0;
        // Cleared on every call so the flag reflects only this request; the redirect and non-JSON
        // checks below set it again.
        SdkState.apiIntercepted = false;

        // Holds the last failure; each path that leaves the loop without returning or throwing
        // sets it first, so the final throw never throws null.
        IOException exception = null;
        do {
            FilterInputStream reader = null;
            OutputStream out = null;
            try {
                HttpURLConnection connection = openConnection(url, headers);

                if (content != null) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    // Following redirects lets the final URL differ from url, which the check
                    // after getResponseCode detects.
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("POST");
                    // The default is written back into contentType, so later attempts reuse it.
                    if (contentType == null) {
                        contentType = "application/x-www-form-urlencoded";
                    }
                    connection.setRequestProperty("Content-Type", contentType);

                    // The body must be written and flushed before getResponseCode, which sends the
                    // request and reads the status line.
                    out = new DataOutputStream(connection.getOutputStream());
                    out.write(content);
                    out.flush();
                }

                int response = connection.getResponseCode();
                if (debug) Log.d(TAG, "Request response Code: " + response);

                String finalApi = connection.getURL().toString();
                if (response == 401) {
                    throw new AuthException("unauthorized");
                } else if (String.valueOf(response).startsWith("2")) {
                    if (!finalApi.equals(url)) {
                        SdkState.apiIntercepted = true;
                        throw new RedirectedException(finalApi);
                    }
                } else {
                    // A 404, for example, becomes an IOException with message Response code:404
                    // and is thrown after the loop without a retry.
                    exception = new IOException("Response code:" + response);
                    // Status 521 also notifies the listener with the code as the string 521 before
                    // the same failure is thrown.
                    if (response == 521 && errorListener != null) {
                        errorListener.onErrorCode("521");
                    }
                    // an error status is not retried
                    break;
                }

                // Reached only for a 2xx reply that ended on the requested URL.
                reader = new BufferedInputStream(connection.getInputStream());
                // the server may send the body gzip-compressed
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    reader = new GZIPInputStream(reader);
                }
                // transform the buffer from reader into a string with UTF-8 encoding.
                String body = new String(readFully(reader), "UTF-8");

                // For requests to the app's API hosts the body must start with {, so a reply
                // beginning with <html>, with whitespace or with [ is treated as intercepted;
                // other hosts may return anything.
                if (isAppUrl(url) && !body.startsWith("{")) {
                    SdkState.apiIntercepted = true;
                    throw new RespNotJsonException(finalApi);
                }

                // request successfully, reply with the result
                return body;
            } catch (AuthException | RedirectedException | RespNotJsonException e) {
                // Rethrown unchanged so these outcomes skip both the retry and the wrapping below.
                throw e;
            } catch (IOException e) {
                // Timeouts, connection errors and a malformed URL land here and lead to another
                // attempt if any remain.
                exception = e;
            } catch (Throwable e) {
                // Other failures, such as the security exceptions openConnection can throw or a
                // runtime error, end the call at once as an IOException carrying only the message.
                if (debug)
                    Log.w(TAG, "Request " + url + " exception:\r\n" + e.getMessage());
                throw new IOException(e.getMessage());
            } finally {
                // Runs on every path, including the retry path, so each attempt releases its
                // streams before the next one opens a connection.
                closeQuietly(reader);
                if (out != null) {
                    closeQuietly(out);
                }
            }
        } while (++attempt < maxRetries);

        // All attempts failed, or the server answered with an error status.
        throw exception;
    }

    /**
     * Substring match against both configured hosts, so any URL containing either host name
     * matches; if the app type cannot be resolved the error is printed and false turns the JSON
     * check off.
     */
    private boolean isAppUrl(String url) {
        try {
            ApiService service = AppTypeHelper.getApiService();
            return url.contains(service.getPrimaryHost()) || url.contains(service.getSecondaryHost());
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets the total attempt count; because execute uses do-while, 0 or a negative value still
     * gives one attempt.
     */
    public ApiHttpClient setMaxRetries(int retries) {
        this.maxRetries = retries;
        return this;
    }

    /**
     * Milliseconds; openConnection reads it for each new connection, so it affects later requests
     * only.
     */
    public ApiHttpClient setTimeout(int timeout) {
        this.timeoutMs = timeout;
        return this;
    }

    private HttpURLConnection openConnection(String url, Map<String, String> headers)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if (sslSocketFactory == null) {
            sslSocketFactory = createSslSocketFactory();
            // These are static HttpsURLConnection defaults, so they also apply to HTTPS
            // connections opened afterwards anywhere in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            // The verifier captures the current default while it is constructed, before this call
            // replaces it, so it delegates to the previous verifier.
            HttpsURLConnection.setDefaultHostnameVerifier(new PlatformHostnameVerifier());
        }

        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.setReadTimeout(timeoutMs);
        connection.setConnectTimeout(timeoutMs);
        connection.setRequestProperty("User-Agent", "All-Connected");
        // Headers are set after User-Agent, so a caller's User-Agent entry replaces the fixed one.
        if (headers != null) {
            for (String s : headers.keySet()) {
                connection.setRequestProperty(s, headers.get(s));
            }
        }
        return connection;
    }

    /**
     * Reads to end of stream; whenever the array is full its capacity grows by its own size plus
     * 1024 (0, 1024, 3072, 7168), and an empty stream gives a zero-length array.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        int pos = 0;
        byte[] bytes = new byte[0];
        while (pos < Integer.MAX_VALUE) {
            int want;
            if (pos >= bytes.length) {
                // grow the array
                want = Math.min(Integer.MAX_VALUE - pos, bytes.length + 1024);
                if (bytes.length < pos + want) {
                    bytes = Arrays.copyOf(bytes, pos + want);
                }
            } else {
                want = bytes.length - pos;
            }
            // read may return fewer bytes than asked, or 0; the loop keeps going until it returns
            // -1.
            int rc = in.read(bytes, pos, want);
            if (rc >= 0) {
                pos += rc;
                continue;
            }
            // At end of stream the unused tail is trimmed, so 1500 bytes read into a 3072-byte
            // array yield a 1500-byte result.
            if (bytes.length != pos) {
                bytes = Arrays.copyOf(bytes, pos);
            }
            break;
        }
        return bytes;
    }

    /**
     * Null is ignored and any failure from close is printed and swallowed, so cleanup in finally
     * never masks the request's own outcome.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates, and
        // the first manager it returns does the real chain check.
        trustFactory.init((KeyStore) null);
        final X509TrustManager platformTrust = (X509TrustManager) trustFactory.getTrustManagers()[0];
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                    String authType) throws CertificateException {
                // Client certificates are never rejected; this only logs when both flags are on.
                if (verifyCertificates) {
                    if (debug)
                        Log.w(TAG, "Client certificate checking:" + authType);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Throws CertificateException for chains the platform does not trust, which aborts
                // the handshake before the extra check.
                platformTrust.checkServerTrusted(chain, authType);
                if (verifyCertificates) {
                    try {
                        // chain[0] is the server's own certificate; an expired or not-yet-valid
                        // one is reported with a generic message.
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Server certificate not valid or trusted.");
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Delegates to whatever verifier was the default when an instance was created, so hostname
     * checks keep the earlier behaviour.
     */
    private static class PlatformHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return platform.verify(s, sslSession);
        }
    }

    /**
     * Callback for server error statuses; execute calls it only for 521, passing the code as text.
     */
    public interface ErrorCodeListener {
        void onErrorCode(String code);
    }
}
