/*
 * Uploads an attachment read from a content URI. The size is looked up once at construction and
 * cached. It is then used both as getLength and as the upper bound on the resume offset that
 * openInputStream accepts. Each openInputStream call opens a new stream through the application's
 * ContentResolver and skips ahead to the requested offset.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class a file content request data.</br/>
 * Content request data is used to upload data to the server.
 */
abstract class AbstractFileContentRequestData extends AbstractContentRequestData {
    private long mLength;
    private final Uri mFileUri;
    private static final String TAG = AbstractFileContentRequestData.class.getSimpleName();

    AbstractFileContentRequestData(String originatorJid, String address, Uri uri)
            throws InvalidUserException {
        super(originatorJid, address);
        mFileUri = uri;
        final Context context = MainApp.getInstance().getApplicationContext();
        FileUtils.FileInfo info = FileUtils.getFileInfo(context, uri);
        // A URI with no file info gives a length of 0, so openInputStream later rejects any
        // positive offset.
        mLength = info != null ? info.getSize() : 0l;
    }

    @Override
    InputStream openInputStream(long offset) throws IOException {
        ContentResolver resolver = MainApp.getInstance().getApplicationContext()
                .getContentResolver();
        InputStream ret = null;
        try {
            ret = resolver.openInputStream(mFileUri);
            if (ret != null) {
                // An offset beyond the file's length fails with IOException instead of skipping.
                if (mLength < offset) {
                    throw new IOException("Offset (" + offset
                            + ") is greater than number of bytes available (" + mLength
                            + ")");
                }
                // With a cached length of 500, offset 0 reads from the start, 200 skips 200 bytes,
                // and 500 leaves the stream at its end.
                if (offset > 0) {
                    ret.skip(offset);
                }
            }
        } catch (IllegalStateException e) {
            // These resolver failures are logged, not thrown. When opening itself fails, ret is
            // still null and the caller receives null.
            OLog.e(TAG, "Could't open input stream to file URI", e);
        } catch (SecurityException e) {
            OLog.e(TAG, "Could't open input stream to file URI", e);
        }
        return ret;
    }

    @Override
    public long getLength() {
        return mLength;
    }

    @Override
    public String getMimeType() {
        return "application/octet-stream";
    }

}
