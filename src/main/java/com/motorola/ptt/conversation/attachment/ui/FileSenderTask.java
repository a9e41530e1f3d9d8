/*
 * Sends arbitrary files to one address through FileAttachmentHandler and maps its status codes to
 * dialogs. Permission codes are silent, a size overflow names the configured limit, and anything
 * else reports a generic attach error.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import com.motorola.ptt.R;

/**
 * Task implementation for sending files
 */
final class FileSenderTask extends SenderTask {
    private final FileAttachmentHandler mFileAttachmentHandler;

    FileSenderTask(Activity activity, String address, Uri... srcFiles) {
        super(activity, address, srcFiles);
        // The handler reads the maximum size from the default shared preferences once here, so a
        // changed preference takes effect only in a new task.
        mFileAttachmentHandler = new FileAttachmentHandler(activity);
        mCantFindTitle = R.string.file_cant_find_title;
        mCantFindMessage = R.string.file_cant_find_message;
        mCheckingSingular = R.string.checking_file;
        mCheckingPlural = R.string.checking_files;
        mLimitExceededMessage = R.plurals.file_limit_exceeded_message;
    }

    @Override
    int sendFile(Context context, Uri srcUri) {
        // FileAttachmentHandler returns SUCCESS, ATTACH_ERROR or SIZE_LIMIT_EXCEEDED.
        return mFileAttachmentHandler.sendFile(context, srcUri, mAddress);
    }

    @Override
    protected void onFail(Context context, @AttachmentHandler.ErrorStatus int statusCode) {
        switch (statusCode) {
            case AttachmentHandler.STORAGE_PERMISSION_DENIED:
            case AttachmentHandler.CONTACT_PERMISSION_DENIED:
                // No dialog for permission failures.
                break;
            case AttachmentHandler.SIZE_LIMIT_EXCEEDED:
                // The limit shown is the same byte count the handler enforced, 10485760 when no
                // preference is set, rendered in human-readable units for the current locale.
                String formattedSize =
                        Formatter.formatFileSize(context, mFileAttachmentHandler.getMaxFileSize());
                // One file uses the singular message. With several, mFailCount serves as both the
                // plural quantity and the first format argument, followed by the size, so 3
                // oversized files give the plural text with 3 and the limit.
                if (mFiles.length == 1) {
                    showDialog(context, R.string.sorry, R.string.file_size_limit_exceeded, formattedSize);
                } else {
                    // Using all the same messages for multi-failure
                    showDialog(context, R.string.sorry,
                            context.getResources().getQuantityString(
                                    R.plurals.multiple_file_size_limit_exceeded,
                                    mFailCount,
                                    mFailCount,
                                    formattedSize));
                }
                break;
            // ATTACH_ERROR and any unexpected code land here.
            default:
                if (mFiles.length == 1) {
                    showDialog(context, R.string.sorry, R.string.error_attaching_file);
                } else {
                    // Using all the same messages for multi-failure
                    showDialog(context, R.string.sorry,
                            context.getResources().getQuantityString(
                                    R.plurals.error_attaching_multiple_files,
                                    mFailCount,
                                    mFailCount));
                }
                break;
        }
    }
}
