package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaProcessor;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileSenderTask support class.
 * It sends a file to destination address regardless of
 * the file type already resolved.
 */
class FileAttachmentHandler extends AttachmentHandler {
    private static final String TAG = "FileAttachmentHandler";

    private final long mMaxFileSize;

    /**
     * The limit is read once, when the handler is created. 10485760 = 10 × 1024 × 1024.
     */
    FileAttachmentHandler(Context context) {
        // Defaults to 10 MiB
        mMaxFileSize = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("preference_max_file_size",
                        10485760L);
    }

    long getMaxFileSize() {
        return mMaxFileSize;
    }

    @Override
    public int sendFile(Context pContext, Uri pUri, String pUserName) {
        // Assume failure until the file has been handed to the content manager.
        int status = ATTACH_ERROR;
        InputStream inputStream = null;

        String filePath = null;
        try {
            // If a persistable read grant can be taken, the content Uri is read directly.
            // Otherwise the code falls back to a file path, and then to a local copy.
            pContext.getContentResolver().takePersistableUriPermission(pUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            filePath = MediaUtils.getPathFromUri(pContext, pUri);
            if (filePath == null) {
                // No path could be resolved, let the media processor provide a local copy.
                MediaProcessor mediaProcessor = new MediaProcessor(pContext);
                // A null result here means openInputStream on the original Uri is tried instead.
                filePath = mediaProcessor.processOutgoingFile(pUri);
            }
        }

        try {
            if(filePath != null) {
                inputStream = new FileInputStream(filePath);
                // With a resolved path, the ContentManager receives a file Uri instead of the
                // original Uri.
                pUri = Uri.fromFile(new File(filePath));
            } else {
                inputStream = pContext.getContentResolver().openInputStream(pUri);
            }
            if (inputStream != null) {
                final long defaultMediaMaxSize = mMaxFileSize;
                long mediaMaxSize = defaultMediaMaxSize;
                // The bytes read, up to one past the limit, serve as the size. A result of 0 skips
                // sending and analytics and leaves ATTACH_ERROR.
                long fileSize = countBytes(inputStream, mediaMaxSize + 1);
                if (fileSize > 0) {
                    // Equal to the limit is allowed: 10485760 bytes is sent, 10485761 gives
                    // SIZE_LIMIT_EXCEEDED.
                    if (fileSize > mediaMaxSize) {
                        status = SIZE_LIMIT_EXCEEDED;
                    } else if (mContentManager != null) {
                        // pass only fileURI. No internal processing at all.
                        mContentManager.sendFile(pUri, pUserName);
                        status = SUCCESS;
                    }
                    // Logged for both sent and oversized files.
                    AnalyticsWrapper.logShareFileInfo(fileSize, mediaMaxSize);
                }
            } else {
                OLog.e(TAG, "Fail to open input stream.");
            }
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Failed to get file size - File not found.", e);
        } catch (IOException e) {
            OLog.e(TAG, "Failed to get file size", e);
        } finally {
            // Close errors are ignored, since the status is already decided.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return status;
    }

    private static long countBytes(InputStream in, long limit) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while (total < limit && (read = in.read(buffer)) != -1) {
            total += read;
        }
        return total;
    }
}
