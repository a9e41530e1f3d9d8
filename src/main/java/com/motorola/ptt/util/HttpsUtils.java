/*
 * Sends POST requests over HttpURLConnection and wraps the outcome in the nested HttpResponse
 * holder. sendPayload does the network work: it sets headers and timeouts, installs a TLS socket
 * factory on HTTPS connections, streams the request body, and reads a body only for status 200.
 * sendPayloadWithAuthorization adds a bearer token from AccountHelper and retries once with a
 * refreshed token after a 401. The deprecated httpConnection overloads reduce a response to its
 * body and turn non-200 codes into IOException. hmacSha1 is a separate helper that returns a hex
 * HMAC-SHA1 digest.
 */
package com.motorola.ptt.util;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.TokenRetrieval;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsUtils {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_RANGE = "Range";
    public static final String HEADER_CONTENT_RANGE = "Content-Range";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String BINARY_CONTENT_TYPE = "application/octet-stream";
    public static final String XML_CONTENT_TYPE = "application/xml";
    public static final String JSON_CONTENT_TYPE = "application/json";

    private static final String TAG = "HttpsUtility";

    /**
     * Buffer size used both for streaming the request body out and for reading the response in,
     * and the initial capacity of the response buffer.
     */
    private static final int CHUNK_SIZE = 1024;

    /**
     * Connect and read timeouts in milliseconds, so a stalled server fails the call after 20
     * seconds at each stage.
     */
    public static final int HTTPS_CONNECT_TIMEOUT_VALUE = 20000;
    public static final int HTTPS_READ_TIMEOUT_VALUE = 20000;

    public static final int HTTP_STATUS_OK = 200;
    public static final int HTTP_STATUS_PERSISTED_DATA = 204;
    public static final int HTTP_STATUS_PARTIAL_CONTENT = 206;
    public static final int HTTP_STATUS_BAD_REQUEST = 400;
    public static final int HTTP_STATUS_CONFLICT = 409;
    public static final int HTTP_STATUS_UNAUTHORIZED = 401;
    public static final int HTTP_STATUS_NOT_FOUND = 404;
    public static final int HTTP_STATUS_FORBIDDEN_ACCESS = 403;
    public static final int HTTP_STATUS_SERVER_ERROR = 500;

    public static final int HTTP_POST_METHOD = 1;
    public static final int HTTP_GET_METHOD = 2;

    public static final String HMAC_SHA1_SECRET_KEY =
            "YOUR_HMAC_SHA1_SECRET_KEY" ;

    @Deprecated
    public static byte[] httpConnection(Context context, String command, byte[] data,
        int messageType, boolean compress, String clientId, int appid, boolean disablePost)
            throws IOException {
        // disablePost only chooses the content type: true sends application/xml and false sends no
        // content-type header. The method stays POST either way, and the body is never marked as
        // gzip.
        return httpConnection(context, command, data, messageType, compress,
                clientId, appid, disablePost ? XML_CONTENT_TYPE : null, false);
    }

    @Deprecated
    public static byte[] httpConnection(Context context, String command, byte[] data,
        int messageType, boolean compress, String clientId, int appid, String contentType, boolean isBinary)
            throws IOException {

        URL url = new URL(command);
        HttpResponse response = null;
        response = sendPayload(url, data, contentType, isBinary);
        if (response != null) {
            int responseCode = response.getStatusCode();
            // Any status other than 200 becomes an IOException naming the code, so callers of this
            // overload get no body for 204 or 206 even though sendPayload returns those responses
            // normally.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("bad response code " + responseCode);
            }
            return response.getBody();
        }

        return null;
    }

    public static HttpResponse sendPayloadWithAuthorization(URL url, byte[] data, String contentType, boolean isBinary)
            throws IOException {
        return sendPayloadWithAuthorization(url, data, contentType, isBinary, null);
    }

    /**
     * Puts the Authorization header into the given map, so a map passed by the caller is changed
     * and still holds the header after return. A null map is replaced by a new one.
     */
    public static HttpResponse sendPayloadWithAuthorization(
        final URL url, final byte[] data, final String contentType, final boolean isBinary, Map<String, String> header)
            throws IOException {

        Context context = MainApp.getInstance().getApplicationContext();
        if (header == null) {
            header = new HashMap<>();
        }
        String token = AccountHelper.getAuthToken(context);
        header.put(HEADER_AUTHORIZATION, "Bearer " + token);
        HttpResponse response = sendPayload(url, data, contentType, isBinary, header);
        // On a 401, and only when a current account exists, a new token is fetched and stored
        // before exactly one retry. The second response is returned whatever its status. Without
        // an account, the 401 response itself is returned.
        if (response.getStatusCode() == HTTP_STATUS_UNAUTHORIZED) {
            if (AccountHelper.getCurrentAccount(context) != null) {
                // Refresh the token and retry once
                TokenRetrieval tokenRetrieval = new TokenRetrieval();
                String refreshedToken = tokenRetrieval.requestToken(context);
                // The refreshed token is saved before the retry, so later calls start with it.
                AccountHelper.setAuthToken(context, refreshedToken);
                header.put(HEADER_AUTHORIZATION, "Bearer " + refreshedToken);
                response = sendPayload(url, data, contentType, isBinary, header);
            }
        }
        return response;
    }

    public static HttpResponse sendPayload(URL url, byte[] data, String contentType, boolean isBinary) throws IOException {
        return sendPayload(url, data, contentType, isBinary, null);
    }

    public static HttpResponse sendPayload(
        final URL url, final byte[] data, final String contentType, final boolean isBinary, Map<String, String> requestHeaders)
            throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            // Any failure while opening the connection surfaces as an IOException, including a URL
            // whose connection cannot be cast to HttpURLConnection.
            throw new IOException(e);
        }

        int responseCode;

        try {
            urlConnection.addRequestProperty("User-Agent", "Omega");
            // Always POST, whether or not a body is given.
            urlConnection.setRequestMethod("POST");
            if (requestHeaders != null) {
                Iterator<String> keys = requestHeaders.keySet().iterator();
                while (keys.hasNext()) {
                    String header = keys.next();
                    urlConnection.addRequestProperty(header, requestHeaders.get(header));
                }
            }
            if (contentType != null) {
                urlConnection
                        .setRequestProperty("content-type", contentType);
            }
            // Only the header is set here and the data is written unchanged, so with isBinary the
            // caller must pass bytes that are already gzip-compressed.
            if (isBinary) {
                urlConnection.setRequestProperty("content-encoding", "gzip");
            }

            urlConnection.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_VALUE);
            urlConnection.setReadTimeout(HTTPS_READ_TIMEOUT_VALUE);

            // Plain http URLs skip this step and keep the default socket setup.
            if (urlConnection instanceof HttpsURLConnection) {
                establishSecureConnection((HttpsURLConnection)urlConnection);
            }

            // A null body sends a POST with no output. Otherwise the bytes are copied in
            // CHUNK_SIZE pieces: for example, 2500 bytes go out as writes of 1024, 1024 and 452,
            // each one flushed.
            if (data != null) {
                byte[] buffer = new byte[CHUNK_SIZE];
                BufferedInputStream inputStream =
                        new BufferedInputStream(new ByteArrayInputStream(data));
                urlConnection.setDoOutput(true);

                OutputStream out = urlConnection.getOutputStream();
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            }

            // Reading the status sends the request and waits for the reply, bounded by the read
            // timeout.
            responseCode = urlConnection.getResponseCode();

            // Only 200 brings a body back. Every other code, including 204 and 206, returns just
            // the status, with no error message, headers or body.
            if (responseCode == HTTP_STATUS_OK) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(CHUNK_SIZE);
                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    byte[] buffer = new byte[CHUNK_SIZE];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }
                } finally {
                    baos.flush();
                    baos.close();
                }
                return new HttpResponse(responseCode, null, null, baos.toByteArray());
            } else {
                return new HttpResponse(responseCode);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // The connection is released on every path, including after a wrapped exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    OLog.e(TAG, "Unable to close http connection", ex);
                }
            }
        }
    }

    /**
     * Installs a socket factory from a fresh TLS SSLContext, initialised with the default key and
     * trust managers because both arguments are null. If no TLS context is available, the
     * connection keeps its default factory and the failure is only logged.
     */
    private static void establishSecureConnection(HttpsURLConnection httpsConnection) {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException ne) {
            OLog.e(TAG, "Unable to load SSL context using: TLS", ne);
        }

        if (sslContext != null) {
            try {
                sslContext.init(null, null, new SecureRandom());
            } catch (Throwable e) {
                OLog.e(TAG, "Exception: ", e);
            }
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Computes RFC 2104-compliant HMAC signature.
     * @param data
     *            The data to be signed.
     * @param key
     *            The signing key.
     * @return
     *            The hex-encoded RFC 2104-compliant HMAC signature.
     * @throws
     *            java.security.SignatureException when signature generation fails
     */
    public static String hmacSha1(String data, String key)
            throws SignatureException {
        // The key and the data are both turned into bytes with the platform default charset, so
        // non-ASCII input gives a different signature if that charset differs.
        try {
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());
            // SHA-1 yields 20 bytes, which is 40 hex digits. BigInteger drops leading zero bytes,
            // so a digest starting with 0x00 would print as at most 38 digits without the %040x
            // zero padding.
            return String.format("%040x", new BigInteger(1, rawHmac));
        } catch (Exception e) {
            // Any failure, including a null key or null data, is reported as a SignatureException
            // carrying only the message text.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    /**
     * Holds the result of a request: the status code plus an optional error message, response
     * headers and body, each null when not supplied. All fields are final.
     */
    public static class HttpResponse {
        private final int mStatusCode;
        private final String mErrorMessage;
        private final Map<String, List<String>> mResponseHeaders;
        private final byte[] mBody;

        public HttpResponse(int statusCode, String errorMessage, Map<String, List<String>> responseHeaders) {
            this(statusCode, errorMessage, responseHeaders, null);
        }

        public HttpResponse(int statusCode, String errorMessage, Map<String, List<String>> responseHeaders, byte[] body) {
            mStatusCode = statusCode;
            mErrorMessage = errorMessage;
            mResponseHeaders = responseHeaders;
            mBody = body;
        }

        public HttpResponse(int statusCode) {
            this(statusCode, null, null, null);
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        /**
         * Returns the last value listed for the field, or null when the field is absent or has no
         * values. It needs a response built with a non-null header map.
         */
        public String getHeaderField(String field) {
            String value = null;
            List<String> list = null;
            list = mResponseHeaders.get(field);
            if (list != null && list.size() > 0) {
                int len = list.size() - 1;
                value = list.get(len);
            }
            return value;
        }

        public byte[] getBody() {
            return mBody;
        }
    }
}
