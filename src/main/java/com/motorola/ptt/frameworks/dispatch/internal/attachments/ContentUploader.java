/*
 * Uploads content to the server in resumable form, as the performTransfer() step of
 * ContentTransfer. When the request data has a handshake route, a handshake first sends the
 * metadata JSON and learns the server's offset and content id. The content is then streamed from
 * that offset with a Content-Range header in chunked mode, with pause and abort flags checked
 * between chunks. A 401 on either request leads to one token refresh through TokenRetrieval.
 * JSONException maps to FATAL_ERROR and IOException to NETWORK_ERROR, which start() retries; each
 * retry reruns the handshake, so it resumes from the server's current offset.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.TokenRetrieval;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ContentUploader extends ContentTransfer {
    private static final String TAG = ContentUploader.class.getSimpleName();

    /**
     * Set from the handshake's Content-Info header and replaced by the one on the upload response;
     * it stays null when neither response carries one.
     */
    private String mContentId;
    /**
     * Byte position the server already holds, taken from the handshake; it stays 0 when there is
     * no handshake route, so the whole content is sent.
     */
    private long mOffset;

    ContentUploader(ConversationEvent conversationEvent, AbstractContentData contentData,
            ContentTransferListener transferListener) {
        super(conversationEvent, contentData, transferListener);
    }

    @Override
    public String getContentId() {
        return mContentId;
    }

    @Override
    protected long getLength() {
        return getContentRequestData().getLength();
    }

    @Override
    protected long getOffset() {
        return mOffset;
    }

    @Override
    protected HttpURLConnection openHttpConnection(String route, Map<String, String> headerFields)
            throws IOException {
        HttpURLConnection httpConnection = super.openHttpConnection(route, headerFields);
        // A chunk length of 0 selects the default chunk size, so the body is streamed rather than
        // buffered to compute a Content-Length; setDoOutput lets the request carry a body.
        httpConnection.setChunkedStreamingMode(0);
        httpConnection.setDoOutput(true);

        return httpConnection;
    }

    @Override
    protected TransferResult performTransfer() {

        /* assume success */
        TransferResult result = TransferResult.SUCCESS;

        try {

            // A null or empty handshake route skips the handshake, which leaves the offset at 0
            // and the content id unchanged.
            if (!TextUtils.isEmpty(getContentRequestData().getHandshakeRoute())) {

                HandshakeResponseData resp = handshake();

                if (resp.isSuccess()) {
                    processHandshakeResponse(resp);
                } else {
                    result = TransferResult.HANDSHAKE_ERROR;
                }
            }

            // A pause requested during the handshake stops the attempt here, before any content is
            // sent.
            if (mPaused) {
                result = TransferResult.PAUSED;
            }

            if (result == TransferResult.SUCCESS) {

                mTransferListener.onTransferStarted(this);
                mContentData.setContentId(getContentId());

                // The observer is registered only at this point, so deleting the event can abort
                // the upload but not the handshake; start() unregisters it after the last attempt.
                registerObserver();

                result = uploadContent(false);
            }

        } catch (JSONException e) {
            // JSON errors are not retried by start(); network errors are.
            OLog.e(TAG, "Fail to build content info to json", e);
            result = TransferResult.FATAL_ERROR;
        } catch (IOException e) {
            OLog.e(TAG, "Fail to read/write the content", e);
            result = TransferResult.NETWORK_ERROR;
        }

        return result;
    }

    /**
     * Sends the metadata JSON with a JSON content type, bearer auth and Content-Info headers, then
     * wraps the status, headers and body in HandshakeResponseData. The connection is disconnected
     * in finally, also when an exception escapes.
     */
    private HandshakeResponseData handshake() throws IOException, JSONException {
        AbstractContentRequestData contentData = getContentRequestData();

        InputStream requestBody = null;
        OutputStream responseBody = null;

        HttpsUtils.HttpResponse response = null;
        HandshakeResponseData resposeData = null;

        try {

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", buildAuthorization());
            headers.put(HEADER_CONTENT_INFO, buildContentInfoJson().toString());

            String route = contentData.getHandshakeRoute();
            mActiveHttpConnection = openHttpConnection(route, headers);

            requestBody = new ByteArrayInputStream(contentData.buildMetaDataJson().toString().getBytes());

            responseBody = new ByteArrayOutputStream();

            response = sendHttpRequest(requestBody, responseBody, false);

            // Parsing throws JSONException when a 200 or 206 reply has no parsable body with
            // "offset"; performTransfer() turns that into FATAL_ERROR.
            resposeData = new HandshakeResponseData(response, ((ByteArrayOutputStream) responseBody).toByteArray());

        } finally {
            try {
                if (requestBody != null) {
                    requestBody.close();
                }

                if (responseBody != null) {
                    responseBody.close();
                }
            } catch (IOException e) {
                OLog.e(TAG, "Error closing streams.");
            }

            if (mActiveHttpConnection != null) {
                mActiveHttpConnection.disconnect();
            }
        }

        return resposeData;
    }

    private TransferResult uploadContent(boolean tokenRefreshed) throws IOException, JSONException {
        TransferResult result;

        AbstractContentRequestData contentData = getContentRequestData();

        InputStream inputStream = null;

        try {
            // The request data opens its stream at the offset, so only the bytes the server lacks
            // are read; a null stream is a fatal error.
            inputStream = contentData.openInputStream(getOffset());
            if (inputStream != null) {
                JSONObject contentInfoJson = buildContentInfoJson();

                // Replaces the contentId taken from the content data with the one this uploader
                // holds.
                contentInfoJson.put("contentId", mContentId);
                long length = contentData.getLength();
                long offset = getOffset();
                String range = length == offset ? "bytes */" + length
                        : "bytes " + offset + "-" + (length - 1) + "/" + length;

                Map<String, String> headers = new HashMap<String, String>();
                headers.put(HEADER_CONTENT_INFO, contentInfoJson.toString());
                headers.put("Authorization", buildAuthorization());
                headers.put("Content-Type", contentData.getMimeType());
                headers.put("Content-Range", range);

                String route = contentData.getUploadRoute();
                mActiveHttpConnection = openHttpConnection(route, headers);

                // Any result from uploadData other than SUCCESS (paused, aborted, network or fatal
                // error) is returned without reading the response status.
                result = uploadData(inputStream);

                if (result == TransferResult.SUCCESS) {
                    // The status is read only after the whole body has been written. On a first
                    // 401 with an account present, a new token is fetched and the upload is rebuilt
                    // once from the unchanged offset; without an account, or on a 401 after the
                    // new token, it fails.
                    int responseCode = mActiveHttpConnection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            MainApp mApp = MainApp.getInstance();

                            if (!tokenRefreshed && AccountHelper.getCurrentAccount(mApp) != null) {
                                TokenRetrieval tokenRetrieval = new TokenRetrieval();
                                String authToken = tokenRetrieval.requestToken(mApp);
                                AccountHelper.setAuthToken(mApp, authToken);
                                result = uploadContent(true);
                            } else {
                                result = TransferResult.FATAL_ERROR;
                            }
                        } else {
                            OLog.e(TAG, "Fail to upload content.");
                            result = TransferResult.FATAL_ERROR;
                        }
                    } else {
                        // On 200 the server may return a Content-Info header whose contentId
                        // replaces the stored one; getString throws JSONException if that key is
                        // missing.
                        String encodedContentInfo = mActiveHttpConnection.
                                getHeaderField(HEADER_CONTENT_INFO);

                        if (encodedContentInfo != null) {
                            JSONObject contentInfo = new JSONObject(encodedContentInfo);

                            mContentId = contentInfo
                                    .getString("contentId");
                        }

                        result = TransferResult.SUCCESS;
                    }
                }
            } else {
                OLog.e(TAG, "Input stream null.");
                result = TransferResult.FATAL_ERROR;
            }
        } finally {
            // Runs for every outcome, including the token-refresh path, where the nested call
            // opens its own stream and connection.
            if (mActiveHttpConnection != null) {
                mActiveHttpConnection.disconnect();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    OLog.e(TAG, "Eroor trying to close the InputStream.");
                }
            }
        }

        return result;
    }

    /**
     * Streams the content in BUFFER_SIZE chunks and reports progress after each one. A write
     * failure gives NETWORK_ERROR, which start() retries. A failure to open the output stream or
     * to read the input gives FATAL_ERROR, which start() does not retry. onProgressFinished() is
     * called for every outcome.
     */
    private TransferResult uploadData(InputStream inputStream) {
        TransferResult result = TransferResult.SUCCESS;
        byte[] buffer = new byte[BUFFER_SIZE];
        OutputStream httpOutputStream = null;

        try {
            httpOutputStream = mActiveHttpConnection.getOutputStream();
            int read;
            long readBytes = 0;
            // The read runs before the result test, so once result leaves SUCCESS one more chunk
            // is read but not written.
            while ((read = inputStream.read(buffer)) > 0 && result == TransferResult.SUCCESS) {
                try {
                    httpOutputStream.write(buffer, 0, read);
                    httpOutputStream.flush();
                } catch (IOException e) {
                    result = TransferResult.NETWORK_ERROR;
                }
                // Bytes are counted as read, so a chunk whose write failed still counts toward
                // progress.
                readBytes += read;
                updateProgress(readBytes);

                // Checked after every chunk; pause takes precedence over abort and replaces a
                // write error from the same chunk.
                if (mPaused) {
                    result = TransferResult.PAUSED;
                    mActiveHttpConnection.disconnect();
                } else if (mAborted) {
                    result = TransferResult.ABORTED;
                    mActiveHttpConnection.disconnect();
                }
            }
        } catch (IOException e) {
            if (result == TransferResult.SUCCESS) {
                result = TransferResult.FATAL_ERROR;
            }
        } finally {
            if (httpOutputStream != null) {
                try {
                    httpOutputStream.close();
                } catch (IOException e) {
                    OLog.e(TAG, "Error closing httpOutputStream.");
                }
            }

            ContentProgressListener l = getProgressListener();
            if (l != null) {
                l.onProgressFinished();
            }
        }

        return result;
    }

    /**
     * Writes the request body, then branches on the status. On a first 401 with an account
     * present, it stores a newly requested token and calls itself once with tokenRefreshed true. A
     * 400 keeps the error body as the response text. Any other status copies the response stream
     * into responseBody; for other codes of 400 and above, HttpURLConnection's getInputStream
     * throws, which reaches performTransfer() as NETWORK_ERROR.
     */
    private HttpsUtils.HttpResponse sendHttpRequest(InputStream requestBody,
            OutputStream responseBody, boolean tokenRefreshed) throws IOException {
        transfer(requestBody, mActiveHttpConnection.getOutputStream());
        HttpsUtils.HttpResponse resp;
        String responseFromServer = null;
        int status = mActiveHttpConnection.getResponseCode();

        switch (status) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                MainApp app = MainApp.getInstance();
                if (!tokenRefreshed && AccountHelper.getCurrentAccount(app) != null) {
                    TokenRetrieval task = new TokenRetrieval();
                    AccountHelper.setAuthToken(app, task.requestToken(app));
                    return sendHttpRequest(requestBody, responseBody, true);
                }
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                responseFromServer = downloadErrorMessage();
                break;
            default:
                transfer(mActiveHttpConnection.getInputStream(), responseBody);
                break;
        }

        resp = new HttpsUtils.HttpResponse(status, responseFromServer,
                mActiveHttpConnection.getHeaderFields());

        return resp;
    }

    /**
     * Precondition: the content data given to the constructor must be an
     * AbstractContentRequestData, or this cast throws ClassCastException on first use.
     */
    private AbstractContentRequestData getContentRequestData() {
        return (AbstractContentRequestData) mContentData;
    }

    /**
     * Copies the offset and content id only from a successful handshake; otherwise the previous
     * values stay.
     */
    private void processHandshakeResponse(HandshakeResponseData resposeData) {
        if (resposeData != null && resposeData.isSuccess()) {
            mOffset = resposeData.getOffset();
            mContentId = resposeData.getContentId();
        }
    }

    /**
     * Parses a handshake reply, where success means status 200 or 206. On success the content id
     * comes from the JSON in the Content-Info header when that header is present, and the offset
     * from the "offset" field of the JSON body; a missing field throws JSONException. On failure
     * both keep their defaults, null and 0.
     */
    private final class HandshakeResponseData {
        private static final String PROP_OFFSET = "offset";
        private final boolean mSuccess;
        private String mContentId;
        private long mOffset;

        HandshakeResponseData(HttpsUtils.HttpResponse httpResponse,
                byte[] response)
                throws JSONException {

            int responseCode = httpResponse.getStatusCode();

            mSuccess = responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_PARTIAL;

            if (mSuccess) {
                String encodedContentInfo = httpResponse
                        .getHeaderField(HEADER_CONTENT_INFO);

                if (encodedContentInfo != null) {
                    JSONObject contentInfou = new JSONObject(encodedContentInfo);
                    mContentId = contentInfou
                            .getString("contentId");
                }

                JSONObject jsonResponse = new JSONObject(new String(response));

                mOffset = jsonResponse.getLong(PROP_OFFSET);
            }
        }

        public String getContentId() {
            return mContentId;
        }

        public long getOffset() {
            return mOffset;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }
}
