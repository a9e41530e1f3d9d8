/*
 * Sends one image. It first confirms the source Uri can be opened, has MediaProcessor produce an
 * outgoing path for it, hands that path to the content manager and, when asked, deletes the source
 * afterwards. Status stays ATTACH_ERROR unless the send call is reached.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaProcessor;
import com.motorola.ptt.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

final class ImageAttachmentHandler extends AttachmentHandler {
    private static final String TAG = "ImageAttachmentHandler";

    private final MediaProcessor mMediaProcessor;
    /**
     * When true, the source image is deleted, but only after the image has been handed to the
     * content manager.
     */
    private final boolean mDeleteOriginal;

    ImageAttachmentHandler(Context context, boolean deleteOriginal) {
        mMediaProcessor = new MediaProcessor(context);
        mDeleteOriginal = deleteOriginal;
    }

    void setMediaProcessListener(MediaProcessor.ProcessorListener listener) {
        // The listener goes to this handler's own processor instance.
        mMediaProcessor.setProcessListener(listener);
    }

    @Override
    public int sendFile(Context pContext, Uri pUri, String pUserName) {
        // Assume failure until the image has been handed to the content manager.
        int status = ATTACH_ERROR;
        InputStream in = null;

        try {
            in = pContext.getContentResolver().openInputStream(pUri);
            if (in != null) {
                // Process the outgoing image
                String argPath = mMediaProcessor.processOutgoingImage(pUserName, pUri);
                // A null or empty processed path skips both sending and deletion and leaves
                // ATTACH_ERROR.
                if (mContentManager != null && !TextUtils.isEmpty(argPath)) {
                    mContentManager.sendImage(Uri.parse(argPath), pUserName);

                    // Delete the original image
                    if (mDeleteOriginal)
                        FileUtils.deleteFileFromUri(pContext, pUri);
                    status = SUCCESS;
                }

            } else {
                OLog.e(TAG, "Fail to open input stream.");
            }
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Failed to get file size - File not found.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return status;
    }
}
