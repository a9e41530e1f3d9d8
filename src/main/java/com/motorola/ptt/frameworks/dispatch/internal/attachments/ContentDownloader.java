/*
 * Downloads a remote attachment into its local file over HTTP, resuming from whatever the file
 * already holds. performTransfer sends the authorization, a JSON content description and a Range
 * header that starts at the file's length. It then maps the response code to a TransferResult. On
 * 200 or 206 it hands the open connection to downloadFile, which streams it to disk and checks the
 * shared pause and abort flags. On 401 it refreshes the token and retries once. The active
 * connection is kept in a field so getLength can read its content length and a pause or abort can
 * disconnect it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InsufficientStorageException;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.TokenRetrieval;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ContentDownloader extends ContentTransfer {

    private static final String TAG = ContentDownloader.class.getSimpleName();

    /**
     * True only while the token-refresh retry runs. It makes the nested performTransfer skip the
     * start callback and observer registration, and it stops a second refresh.
     */
    private boolean mRetryingAuth;

    ContentDownloader(ConversationEvent event, AbstractFileContentRemoteData remoteData,
            ContentTransferListener transferListener) {
        super(event, remoteData, transferListener);
    }

    @Override
    protected TransferResult performTransfer() {
        TransferResult ret = TransferResult.ABORTED;
        if (!mRetryingAuth) {
            mTransferListener.onTransferStarted(this);
            registerObserver();
        }
        try {
            AbstractFileContentRemoteData remoteData = getFileContentRemoteData();
            final JSONObject jsonInfo = buildContentInfoJson();
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", buildAuthorization());
            headers.put("Content-Info", jsonInfo.toString());
            // Resumes from the file's length. With 2048 bytes already saved, the header is
            // bytes=2048-, and a server that honours it answers 206 with the remainder, which is
            // handled the same as 200.
            headers.put("Range", "bytes=" + getOffset() + "-");

            mActiveHttpConnection = openHttpConnection(remoteData.getDownloadRoute(), headers);

            int responseCode = mActiveHttpConnection.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    ret = downloadFile();
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // refresh the token and try again
                    Context context = MainApp.getInstance();
                    // The retry happens only when an account exists. Otherwise the result stays
                    // ABORTED. The retry is a recursive call made at most once, so a further 401
                    // does not repeat the token refresh.
                    if(!mRetryingAuth && AccountHelper.getCurrentAccount(context) != null){
                        String authToken = new TokenRetrieval().requestToken(context);
                        AccountHelper.setAuthToken(context, authToken);
                        mRetryingAuth = true;
                        try {
                            ret = performTransfer();
                        } finally {
                            mRetryingAuth = false;
                        }
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    OLog.w(TAG, "Content expired.");
                    ret = TransferResult.MEDIA_NOT_AVAILABLE;
                    break;
                default:
                    ret = TransferResult.FATAL_ERROR;
                    String msg = downloadErrorMessage();
                    OLog.e(TAG, "Error Downloading content: " + msg);
            }
        } catch (JSONException e) {
            ret = TransferResult.FATAL_ERROR;
            OLog.e(TAG, "Fail to build content info to json", e);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first. It
            // is treated as fatal, while other I/O failures count as network errors.
            ret = TransferResult.FATAL_ERROR;
            OLog.e(TAG, "Fail to get file output stream", e);
        } catch (IOException e) {
            ret = TransferResult.NETWORK_ERROR;
            OLog.e(TAG, "An error occurred during download", e);
        } finally {
            // Runs on every exit path. After a 401 retry, the field holds the retry's connection.
            if (mActiveHttpConnection != null) {
                mActiveHttpConnection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Downloads the content of the active connection into the file.
     * 
     * @return The result of the download.
     */
    private TransferResult downloadFile() {
        TransferResult ret = TransferResult.SUCCESS;
        InputStream is = null;
        OutputStream os = null;
        try {
            // Data is copied in 4096-byte chunks. Progress and the pause and abort flags are
            // checked after each chunk.
            byte[] buf = new byte[4096];
            is = mActiveHttpConnection.getInputStream();
            AbstractFileContentRemoteData data = getFileContentRemoteData();
            // Only a fresh download, with nothing saved yet, prepares a new file and fires
            // onFileCreated. A resumed download appends to the existing file.
            if ((getOffset() == 0) && data.prepareNewFile()) {
                mTransferListener.onFileCreated(this);
            }
            os = data.getFileOutputStream();
            if (os != null) {
                int bytesRead = 0;
                long totalBytesDownloaded = 0;
                while ((bytesRead = is.read(buf)) > 0 && (ret == TransferResult.SUCCESS)) {
                    try {
                        os.write(buf, 0, bytesRead);
                        os.flush();
                    } catch (IOException ex) {
                        // A failed write is taken as a full disk. The loop ends at its next
                        // condition check, but these bytes still count toward progress.
                        ret = TransferResult.INSUFFICIENT_STORAGE;
                    }
                    totalBytesDownloaded += bytesRead;
                    // totalBytesDownloaded counts only this call's bytes, not the offset already
                    // on disk.
                    updateProgress(totalBytesDownloaded);
                    if (mPaused) {
                        ret = TransferResult.PAUSED;
                        // Disconnecting can make the next read in the loop condition throw.
                        mActiveHttpConnection.disconnect();
                    } else if (mAborted) {
                        ret = TransferResult.ABORTED;
                        mActiveHttpConnection.disconnect();
                    }
                } // while
                // Zero bytes means the loop body never ran, so ret is still SUCCESS here.
                // Switching it to NETWORK_ERROR keeps an empty response from being reported as a
                // completed download.
                if (totalBytesDownloaded == 0) {
                    ret = TransferResult.NETWORK_ERROR;
                    OLog.e(TAG, "0 bytes transferred... Setting result to network error to force retry.");
                } // if
            } else {
                ret = TransferResult.FATAL_ERROR;
            }
        } catch (FileNotFoundException ex) {
            ret = TransferResult.INSUFFICIENT_STORAGE;
        } catch (InsufficientStorageException e) {
            ret = TransferResult.INSUFFICIENT_STORAGE;
        } catch (IOException e) {
            // Only a still-successful result is overwritten, so a storage, pause or abort outcome
            // set earlier survives a read that throws after the disconnect.
            if (ret == TransferResult.SUCCESS) {
                ret = TransferResult.NETWORK_ERROR;
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                OLog.e(TAG, "Error closing streams.");
            }
            // Listeners get onProgressFinished on every outcome, including pause, abort and
            // errors.
            final ContentProgressListener progressListener = getProgressListener();
            if (progressListener != null) {
                progressListener.onProgressFinished();
            }
        }
        return ret;
    }

    @Override
    public String getFilePath() {
        return getFileContentRemoteData().getFilePath();
    }

    @Override
    protected long getLength() {
        // Content length of the current response. For a ranged request this is the remaining
        // bytes, not the whole file. HttpURLConnection reports -1 when the length is unknown.
        return mActiveHttpConnection != null ? mActiveHttpConnection.getContentLength() : 0l;
    }

    @Override
    protected long getOffset() {
        return getFileContentRemoteData().getOffset();
    }

    private AbstractFileContentRemoteData getFileContentRemoteData() {
        // Relies on mContentData holding the AbstractFileContentRemoteData given to the
        // constructor.
        return (AbstractFileContentRemoteData) mContentData;
    }
}
