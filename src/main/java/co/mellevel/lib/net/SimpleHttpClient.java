/*
 * Performs HTTP GET requests and returns the body as a UTF-8 string, with a 3 s timeout and up to
 * two attempts. get hands off to request, which opens each connection through openConnection,
 * accepts only status 200, reads the body with readFully and retries only after I/O failures. The
 * first connection installs process-wide HttpsURLConnection defaults: a socket factory that checks
 * server chains against the platform trust store, and a hostname verifier delegating to the
 * earlier default.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.model.AuthException;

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

/**
 * Shared through getInstance; its settings stay at their defaults because the setters are private.
 */
public class SimpleHttpClient {

    public static final String TAG = "co.mellevel.lib.net.c";
    private static SimpleHttpClient instance;
    /**
     * Used for both the connect and the read timeout of each connection, in milliseconds.
     */
    private int timeoutMs = 3000;
    /**
     * Total attempts, so with 2 a failed I/O attempt is retried once.
     */
    private int maxRetries = 2;
    private boolean verifyCertificates = false;
    /**
     * Set on the first openConnection call and reused after that.
     */
    private SSLSocketFactory sslSocketFactory;
    private boolean debug = false;

    private SimpleHttpClient() {
        setMaxRetries(maxRetries);
        setTimeout(timeoutMs);
    }

    /**
     * The second null check inside the lock keeps two threads that both saw null from creating two
     * instances.
     */
    public static SimpleHttpClient getInstance() {
        if (instance == null) {
            synchronized (SimpleHttpClient.class) {
                if (instance == null) {
                    instance = new SimpleHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Sends a GET, since request leaves the method at its default when content is null, and
     * returns the body or throws.
     */
    public String get(String url, final Map<String, String> headers) throws URISyntaxException, IOException {
        if (debug) Log.d(TAG, "GETTING:" + url);
        String result = request(url, headers, null, null);
        if (debug) Log.d(TAG, "RESPONSE:" + result);

        return result;
    }

    /**
     * Returns on the first 200; 401 throws AuthException at once, any other status throws an
     * IOException without a retry, and only IOExceptions lead to another attempt, up to
     * maxRetries.
     */
    private String request(String url, final Map<String, String> headers, final byte[] content,
            String contentType) throws URISyntaxException, IOException {
        int attempt = 0;

        IOException exception = null;
        do {
            FilterInputStream reader = null;
            OutputStream out = null;
            try {
                HttpURLConnection connection = openConnection(url, headers);

                // With a body, the connection becomes a POST and the content is written before
                // getResponseCode sends the request.
                if (content != null) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("POST");
                    if (contentType == null) {
                        contentType = "application/x-www-form-urlencoded";
                    }
                    connection.setRequestProperty("Content-Type", contentType);

                    out = new DataOutputStream(connection.getOutputStream());
                    out.write(content);
                    out.flush();
                }

                int response = connection.getResponseCode();
                if (debug) Log.d(TAG, "Request response Code: " + response);
                if (response == 401) {
                    throw new AuthException("unauthorized");
                } else if (response != 200) {
                    // The failure is thrown after the loop, so a 503 gives an IOException with
                    // message Request response code:503.
                    exception = new IOException("Request response code:" + response);
                    // an error status is not retried
                    break;
                }

                reader = new BufferedInputStream(connection.getInputStream());
                // the server may send the body gzip-compressed
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    reader = new GZIPInputStream(reader);
                }
                // transform the buffer from reader into a string with UTF-8 encoding.
                String body = new String(readFully(reader), "UTF-8");

                // request successfully, reply with the result
                return body;
            } catch (AuthException e) {
                // Rethrown as is so an authorisation failure is not retried.
                throw e;
            } catch (IOException e) {
                // Timeouts and connection errors are kept and retried while attempts remain.
                exception = e;
            } catch (Throwable e) {
                // Any other failure, such as the security exceptions from openConnection, ends the
                // call as an IOException with only its message.
                if (debug)
                    Log.w(TAG, "Request " + url + " exception:\r\n" + e.getMessage());
                throw new IOException(e.getMessage());
            } finally {
                // Closes this attempt's streams before the next attempt or the exit.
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
     * Called only by the constructor with the default, so the attempt count stays 2; 0 or less
     * would still give one attempt because request uses do-while.
     */
    private SimpleHttpClient setMaxRetries(int retries) {
        this.maxRetries = retries;
        return this;
    }

    private SimpleHttpClient setTimeout(int timeout) {
        this.timeoutMs = timeout;
        return this;
    }

    private HttpURLConnection openConnection(String url, Map<String, String> headers)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // The SSL defaults are static on HttpsURLConnection, so installing them affects later
        // HTTPS connections across the process; the verifier captures the previous default before
        // it is replaced.
        if (sslSocketFactory == null) {
            sslSocketFactory = createSslSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(new PlatformHostnameVerifier());
        }

        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.setReadTimeout(timeoutMs);
        connection.setConnectTimeout(timeoutMs);
        connection.setRequestProperty("User-Agent", "All-Connected");
        // Caller headers are applied last, so they override the fixed User-Agent.
        if (headers != null) {
            for (String s : headers.keySet()) {
                connection.setRequestProperty(s, headers.get(s));
            }
        }
        return connection;
    }

    /**
     * Reads until read returns -1; the array grows to its size plus 1024 whenever full (1024,
     * 3072, 7168) and is trimmed to the bytes read, so an empty stream yields a zero-length array.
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
            int rc = in.read(bytes, pos, want);
            if (rc >= 0) {
                pos += rc;
                continue;
            }
            if (bytes.length != pos) {
                bytes = Arrays.copyOf(bytes, pos);
            }
            break;
        }
        return bytes;
    }

    /**
     * Ignores null and swallows any failure from close after printing it.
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
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustFactory.init((KeyStore) null);
        final X509TrustManager platformTrust = (X509TrustManager) trustFactory.getTrustManagers()[0];
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                    String authType) throws CertificateException {
                // Client chains are never rejected; only a log line is written when both flags are
                // on.
                if (verifyCertificates) {
                    if (debug)
                        Log.w(TAG, "Client certificate checking:" + authType);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The platform check runs first and throws for untrusted chains; the validity-date
                // check of the leaf certificate is added only when verifyCertificates is true.
                platformTrust.checkServerTrusted(chain, authType);
                if (verifyCertificates) {
                    try {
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
     * Forwards every check to the verifier that was the default when it was built.
     */
    private static class PlatformHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return platform.verify(s, sslSession);
        }
    }
}
