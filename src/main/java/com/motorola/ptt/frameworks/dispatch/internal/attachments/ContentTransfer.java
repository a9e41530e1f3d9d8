/*
 * Runs one content transfer on a worker thread and reports how it ended. start() calls the
 * subclass's performTransfer() up to three times while it returns NETWORK_ERROR. It then
 * unregisters the deletion observer, stops the observer's handler thread and passes the final
 * result to the ContentTransferListener. Subclasses share the helpers for connection setup, auth
 * and Content-Info headers, stream copying and progress. They poll the volatile mPaused and
 * mAborted flags, which pause() and the observer set from other threads, and must call
 * registerObserver() themselves once their transfer begins.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ContentTransfer {
    private static final String TAG = ContentTransfer.class.getSimpleName();

    protected static final String HEADER_CONTENT_INFO = "Content-Info";

    /**
     * Attempt count and pause between attempts that start() uses when performTransfer() returns
     * NETWORK_ERROR; the interval is in milliseconds.
     */
    private static final int MAX_TRIES = 3;
    private static final long INTERVAL_RETRY = 5000;

    protected static final int BUFFER_SIZE = 4096;

    protected final AbstractContentData mContentData;
    private final ConversationEvent mConversationEvent;
    protected final ContentTransferListener mTransferListener;
    /**
     * Connection currently in use; downloadErrorMessage() reads its error stream, so a subclass
     * must set it before calling that method.
     */
    protected HttpURLConnection mActiveHttpConnection;

    /**
     * Written by pause() and by the observer's handler thread while the worker thread reads them,
     * hence volatile.
     */
    protected volatile boolean mAborted;
    protected volatile boolean mPaused;

    private final ContentObserver mObserver;
    private final HandlerThread mHandlerThread;
    /**
     * Held weakly so that a running transfer does not keep its progress listener reachable.
     */
    private WeakReference<ContentProgressListener> mWeakProgressListener;

    ContentTransfer(ConversationEvent conversationEvent, AbstractContentData contentData,
            ContentTransferListener transferListener) {
        mConversationEvent = conversationEvent;
        mContentData = contentData;
        mTransferListener = transferListener;

        // The handler thread is started here so that change notifications run off the worker
        // thread; the worker in start() quits it at the end.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandlerThread = handlerThread;
        Looper looper = handlerThread.getLooper();

        Handler handler = new Handler(looper);
        mObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
                Cursor cursor = conversationEventDAO.getEvent(MainApp.getInstance(),
                        mConversationEvent.getId());
                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 0) {
                            mAborted = true;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        };
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                TransferResult result;

                // Trace: tries is 0, 1 and 2 in the body, so at most three attempts run; after the
                // third, ++tries is 3 and the loop ends with the last result. Any result other
                // than NETWORK_ERROR ends it at once.
                int tries = 0;
                do {
                    result = performTransfer();
                    if (result == TransferResult.NETWORK_ERROR) {
                        if (tries < MAX_TRIES) {
                            SystemClock.sleep(INTERVAL_RETRY);
                        }
                    }
                } while (++tries < MAX_TRIES && result == TransferResult.NETWORK_ERROR);

                // Unregistering and quitting come before the listener call, so the observer can no
                // longer raise an abort once the outcome is reported.
                unregisterObserver();
                mHandlerThread.quit();

                // Listener callbacks run on this worker thread, not on the thread that called
                // start(); every result other than SUCCESS, PAUSED or ABORTED goes to
                // onTransferFailed together with that result.
                switch (result) {
                    case SUCCESS:
                        mTransferListener.onTransferFinished(ContentTransfer.this);
                        break;
                    case PAUSED:
                        mTransferListener.onTransferPaused(ContentTransfer.this);
                        break;
                    case ABORTED:
                        mTransferListener.onTransferAborted(ContentTransfer.this);
                        break;
                    default:
                        mTransferListener.onTransferFailed(ContentTransfer.this, result);
                        break;
                }
            }
        });
        thread.start();
    }

    protected abstract TransferResult performTransfer();

    protected abstract long getLength();

    protected abstract long getOffset();

    protected String buildAuthorization() {
        String authToken = AccountHelper.getAuthToken(MainApp.getInstance()
                .getApplicationContext());

        return "Bearer " + authToken;

    }

    /**
     * Builds the Content-Info header value. Each present field is Base64 encoded without line
     * wraps from the string's default-charset bytes, except contentId, which is sent as is. Null
     * fields are omitted, isAutoVoiceNotes is sent only when its text contains "true", and ctype
     * is always present, taken from the content's ContentTypes value.
     */
    protected JSONObject buildContentInfoJson() throws JSONException {
        final JSONObject json = new JSONObject();

        final String target = mContentData.getTarget();
        if (target != null) {
            json.put("targetJID",
                    Base64.encodeToString(target.getBytes(), Base64.NO_WRAP));
        }

        final String crowdId = mContentData.getCrowdId();
        if (crowdId != null) {
            json.put("crowdId",
                    Base64.encodeToString(crowdId.getBytes(), Base64.NO_WRAP));
        }

        final String contentId = mContentData.getContentId();
        if (contentId != null) {
            json.put("contentId", contentId);
        }

        final String autoVoiceNotes = mContentData.isAutoVoiceNotes();
        if (autoVoiceNotes != null && autoVoiceNotes.contains("true")) {
            json.put("isAutoVoiceNotes",
                    Base64.encodeToString(autoVoiceNotes.getBytes(), Base64.NO_WRAP));
        }

        final Long numberOfStreamedPtt = mContentData.getNumberOfStreamedPtt();
        if (numberOfStreamedPtt != null) {
            json.put("numberOfStreamedPTTs",
                    Base64.encodeToString(numberOfStreamedPtt.toString().getBytes(), Base64.NO_WRAP));
        }

        final String ctype = this.mContentData.getType().getValue();

        json.put("ctype",
                Base64.encodeToString(ctype.getBytes(), Base64.NO_WRAP));

        return json;
    }

    protected HttpURLConnection openHttpConnection(String route, Map<String, String> headerFields)
            throws IOException {
        // The server base address comes from the default shared preferences; with no value stored,
        // the address is "/" + route, which has no protocol, so new URL throws
        // MalformedURLException, an IOException.
        Context context = MainApp.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String host = sp.getString("preference_content_server_address", "");
        String address = host + "/" + route;

        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 20 seconds. Caller headers are added after User-Agent, and the
        // connection is returned unconnected so that subclasses can still configure it.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.addRequestProperty("User-Agent", "Omega");
        Set<String> keys = headerFields.keySet();
        for (String key : keys) {
            String value = headerFields.get(key);
            connection.addRequestProperty(key, value);
        }

        return connection;
    }

    /**
     * Reports the percent done of the whole content, counting the bytes the server already holds
     * (getOffset()). Example: length 2000, offset 500 and 500 bytes sent give 100 * 1000 / 2000 =
     * 50. Nothing is reported when the length is zero or negative, which avoids division by zero,
     * or when no listener is set.
     */
    protected void updateProgress(long bytesTransfered) {
        final ContentProgressListener l = getProgressListener();
        if (getLength() > 0 && l != null) {
            int progress = (int) (100L * (bytesTransfered + getOffset()) / getLength());
            l.onProgressUpdate(progress);
        }
    }

    /**
     * Returns the server's error body as a string, or null when the connection has no error stream
     * or reading it fails.
     */
    protected String downloadErrorMessage() {
        final InputStream errorStream = mActiveHttpConnection.getErrorStream();

        String errorMessage = null;

        if (errorStream != null) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                transfer(errorStream, baos);
                errorMessage = new String(baos.toByteArray());
            } catch (IOException e) {
                /* ignore */
            } finally {
                try {
                    baos.close();
                    errorStream.close();
                } catch (IOException e) {
                    OLog.e(TAG, "Error closing streams when downloading error message.");
                }
            }
        }

        return errorMessage;
    }

    /**
     * Copies in 4096-byte chunks, flushing after each, until read returns 0 or -1; neither stream
     * is closed here.
     */
    protected void transfer(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;

        while ((read = is.read(buffer)) > 0) {
            os.write(buffer, 0, read);
            os.flush();
        }
    }

    /**
     * Only sets the flag; the subclass sees it at its next check, between chunks.
     */
    protected void pause() {
        mPaused = true;
    }

    void setProgressListener(ContentProgressListener l) {
        if (l != null) {
            mWeakProgressListener = new WeakReference<ContentProgressListener>(l);
        } else {
            mWeakProgressListener = null;
        }
    }

    protected ContentProgressListener getProgressListener() {
        // Reads the field once into a local so that a concurrent setProgressListener(null) cannot
        // clear it between the null test and get(). get() can still return null once the listener
        // has been collected.
        WeakReference<ContentProgressListener> weakProgressListener = mWeakProgressListener;
        return weakProgressListener == null ? null : weakProgressListener
                .get();
    }

    public String getAddress() {
        return mContentData.getConversationAddress();
    }

    public ConversationEvent getConversationEvent() {
        return mConversationEvent;
    }

    protected void registerObserver() {
        // An id of -1 means there is no event row to watch, so no observer is registered;
        // otherwise only that event's URI is watched, not its descendants.
        if (mConversationEvent.getId() != -1L) {
            Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI,
                    mConversationEvent.getId());
            ContentResolver cr = MainApp.getInstance().getApplicationContext()
                    .getContentResolver();
            cr.registerContentObserver(uri, false, mObserver);
        }
    }

    /**
     * start() calls this whether or not registerObserver() ran.
     */
    private void unregisterObserver() {
        ContentResolver cr = MainApp.getInstance().getApplicationContext()
                .getContentResolver();
        cr.unregisterContentObserver(mObserver);
    }

    /**
     * Default values of null; subclasses that know a content id or a file path override these.
     */
    public String getContentId() {
        return null;
    }

    public String getFilePath() {
        return null;
    }

}
