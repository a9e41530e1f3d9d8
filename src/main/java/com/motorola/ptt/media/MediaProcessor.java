/*
 * Copies media picked by the user into the app's own storage. Arbitrary content is streamed byte
 * for byte to a fresh outgoing path, while images are decoded to a bitmap and written either to an
 * outgoing path or to the user's profile image path. Methods return a path or a flag, and the
 * reason for a failure goes only to the listener set with setProcessListener. That listener is
 * held weakly, so a host that has gone away gets no callback. Outgoing work first requires the
 * external-storage write permission.
 */
package com.motorola.ptt.media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.image.ImageUtils;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class MediaProcessor {

    private static final String TAG = "MediaProcessor";
    private static final int MAX_GET_BITMAP_ATTEMPTS = 3;

    private final Context mContext;
    /**
     * Held weakly so the processor never keeps a listener alive; null when none was set.
     */
    private WeakReference<ProcessorListener> mMediaErrorListener;

    public interface ProcessorListener {

        /**
         * Notifies that an error occurs during a {@link MediaProcessor processor} execution.
         * @param error the error that occurred.
         */
        void notifyProcessError(MediaError error);
    }

    public enum MediaError {
        INVALID_FILE,
        CANT_DB_INSERT,
        CANT_LOAD_MEDIA,
        NO_STORAGE_PERMISSION,
        INSUFFICIENT_SPACE
    }

    /**
     * {@link MediaProcessor} is responsible to generate a valid file from a given media.
     * <p>
     * Remember that it is important to call {@link #setProcessListener(ProcessorListener)} to be
     * notified when it receives an error to process the media.
     *
     * @param context The application context.
     */
    public MediaProcessor(Context context) {
        // Keeping the application context avoids holding on to an activity that was passed in.
        mContext = context.getApplicationContext();
    }

    public void setProcessListener(ProcessorListener listener) {
        // Passing null clears the listener, and later failures are then dropped silently.
        mMediaErrorListener = listener != null ? new WeakReference<>(listener) : null;
    }

    /**
     * Returns the absolute path of the copy, or null on a failure handled here. In that case
     * exactly one error has been sent to the listener.
     */
    public String processOutgoingFile(Uri uri) {

        String newFilePath = null;
        boolean success = false;
        InputStream in = null;

        int permissionCheck = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            OLog.e(TAG, "Error to load file from Uri: " + uri);
            notifyProcessFail(MediaError.NO_STORAGE_PERMISSION);
            return newFilePath;
        }

        // Read access to the uri is granted to this package for the copy and revoked again after
        // it.
        mContext.grantUriPermission(mContext.getPackageName(), uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            in = mContext.getContentResolver().openInputStream(uri);
            FileUtils.FileInfo fi = FileUtils.getFileInfo(mContext, uri);

            // If the stream or the file info is missing, nothing is copied. success stays false,
            // and the finally block reports CANT_LOAD_MEDIA with a null result.
            if (in != null && fi != null) {
                newFilePath = MediaUtils.generateUniqueFilePath(mContext,
                        ConversationEvent.EventDirection.Outgoing, fi.getCompleteName());
                // The parent directory is cut at the last slash, e.g. /data/out/pic.jpg gives
                // /data/out, and is created if it does not exist.
                String destinationDirectory = newFilePath.substring(0,
                        newFilePath.lastIndexOf('/'));
                new File(destinationDirectory).mkdirs();
                OutputStream out = new FileOutputStream(newFilePath);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read signals end of stream with -1.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    success = true;
                } catch (IOException e) {
                    OLog.e(TAG, "Fail to copying the file.");
                    // Clearing the path makes the caller see a failure; the finally below still
                    // closes the output stream.
                    newFilePath = null;
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Fail to copy file.");
            newFilePath = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

            } catch (IOException e) {
                // do nothing
            }

            // Runs for every failure after the permission check, including a missing stream, so a
            // null result always comes with CANT_LOAD_MEDIA.
            if (!success) {
                notifyProcessFail(MediaError.CANT_LOAD_MEDIA);
            }
        }
        mContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return newFilePath;
    }

    /**
     * Decodes the image and writes it to storePath, returning true only when the store succeeded.
     * Each failure branch logs and sends exactly one error. The permission check applies only to
     * outgoing images, not to the profile picture.
     */
    private boolean processBitmap(String storePath, Uri imagePath, boolean isOutgoing) {
        boolean success = false;

        if (isOutgoing) {
            int permissionCheck = ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                OLog.e(TAG, "Error to write bitmap");
                notifyProcessFail(MediaError.NO_STORAGE_PERMISSION);
                return success;
            }
        }

        if (!TextUtils.isEmpty(storePath)) {
            Bitmap bitmap = getBitmap(imagePath);

            if (bitmap != null) {
                // Free space is checked against the bitmap's in-memory byte count before writing.
                if (ImageUtils.hasSufficientSpace(mContext, bitmap.getByteCount())) {
                    success = ImageUtils.storeImage(imagePath, bitmap, storePath);

                    if (!success) {
                        OLog.e(TAG, "Error to store bitmap to our folder");
                        notifyProcessFail(MediaError.NO_STORAGE_PERMISSION);
                    }
                } else {
                    OLog.e(TAG, "Error to store bitmap to our folder. Insufficient space.");
                    notifyProcessFail(MediaError.INSUFFICIENT_SPACE);
                }

                // Recycled on both the stored and the failed paths, so the bitmap must not be used
                // after this.
                bitmap.recycle();
            } else {
                OLog.e(TAG, "Error to load bitmap.");
                notifyProcessFail(MediaError.CANT_LOAD_MEDIA);
            }
        } else {
            OLog.e(TAG, "Error to create image folder");
            notifyProcessFail(MediaError.NO_STORAGE_PERMISSION);
        }
        return success;
    }

    private void notifyProcessFail(MediaError error) {
        if (mMediaErrorListener != null) {
            ProcessorListener listener = mMediaErrorListener.get();
            if (listener != null) {
                listener.notifyProcessError(error);
            }
        }
    }

    /**
     * The generated path is returned even if processing fails, so callers must rely on the
     * listener to learn of errors.
     */
    public String processOutgoingImage(String toWhom, Uri imagePath) {
        String nextPath = ImageUtils.generateFileName(mContext, toWhom,
                ConversationEvent.EventDirection.Outgoing);
        processBitmap(nextPath, imagePath, true);
        return nextPath;
    }

    public boolean processMyProfile(Uri imagePath) {
        // Writes over the profile image path; no write-permission check is made in this case.
        String storePath = ProfileUtils.getMyProfile().getImagePath(mContext);
        return processBitmap(storePath, imagePath, false);
    }

    /**
     * Tries up to three times, sleeping 50 ms after each null result. A missing image therefore
     * blocks the caller about 150 ms before null is returned. An IOException stops the retries at
     * once and also yields null.
     */
    private Bitmap getBitmap(Uri imageUri) {
        Bitmap bitmap = null;
        int attempts = 0;
        try {
            while (bitmap == null && attempts < MAX_GET_BITMAP_ATTEMPTS) {
                bitmap = ImageUtils.getBitmapFromUri(mContext, imageUri);
                if (bitmap == null) {
                    SystemClock.sleep(50);
                    ++attempts;
                }
            }
        } catch (IOException e) {
            OLog.e(TAG, "Error getting bitmap from uri: " + imageUri, e);
        }
        return bitmap;
    }
}
