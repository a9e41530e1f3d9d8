/*
 * Sends images to one address through ImageAttachmentHandler, optionally deleting each source
 * after it is sent. For a single image, processing errors arrive through a listener and are shown
 * on the UI thread as a dialog, a storage warning or a toast. For several images, only a shared
 * count-based dialog is raised from onFail.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.media.MediaProcessor;
import com.motorola.ptt.permission.PermissionManager;

/**
 * Task implementation for sending image files
 */
class ImageSenderTask extends SenderTask {
    private ImageAttachmentHandler mImageAttachmentHandler;

    ImageSenderTask(Activity activity, String userName, boolean deleteOriginal, Uri... srcFiles) {
        super(activity, userName, srcFiles);
        mImageAttachmentHandler = new ImageAttachmentHandler(activity, deleteOriginal);

        // The listener is attached only for exactly one image; with several or none, individual
        // processing errors raise no dialog here.
        if (srcFiles != null && srcFiles.length == 1) {
            mImageAttachmentHandler.setMediaProcessListener(new MediaProcessor.ProcessorListener() {
                @Override
                public void notifyProcessError(final MediaProcessor.MediaError error) {
                    // Checking the weak reference before posting avoids queueing work for an
                    // activity that is gone or finishing.
                    final Activity activity = mWeakActivity.get();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // Dialogs and toasts are built on the UI thread through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the activity can finish between posting and
                            // running.
                            final Activity activity = mWeakActivity.get();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            // Missing or unloadable files get dialogs and a storage permission
                            // error opens the permission warning. Database or space errors get a
                            // short toast, and any other error is ignored.
                            switch (error) {
                                case INVALID_FILE:
                                    showDialog(activity, R.string.image_cant_find_title, R.string.image_cant_find_message);
                                    break;

                                case CANT_LOAD_MEDIA:
                                    showDialog(activity, R.string.image_cant_load_title, R.string.image_cant_load_message);
                                    break;

                                case NO_STORAGE_PERMISSION:
                                    PermissionManager.showStorageWarning(activity);
                                    break;

                                case CANT_DB_INSERT:
                                    showToastMessage(activity, R.string.share_image_error);
                                    break;

                                case INSUFFICIENT_SPACE:
                                    showToastMessage(activity, R.string.image_no_space_error);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                }
            });
        }

        mCantFindTitle = R.string.image_cant_find_title;
        mCantFindMessage = R.string.image_cant_find_message;
        mCheckingSingular = R.string.checking_image;
        mCheckingPlural = R.string.checking_images;
        mLimitExceededMessage = R.plurals.image_limit_exceeded_message;
    }

    @Override
    protected void onFail(Context context, @AttachmentHandler.ErrorStatus int statusCode) {
        // Only a multi-image ATTACH_ERROR shows a dialog here, so 2 failures out of 4 yield the
        // plural message with 2. Single-image failures rely on the listener above.
        if (mFiles.length > 1 && statusCode == AttachmentHandler.ATTACH_ERROR) {
            // Using all the same messages for multi-failure
            showDialog(context, R.string.sorry,
                    context.getResources().getQuantityString(
                            R.plurals.error_attaching_multiple_images,
                            mFailCount,
                            mFailCount));
        }
    }

    @Override
    int sendFile(Context context, Uri srcUri) {
        return mImageAttachmentHandler.sendFile(context, srcUri, mAddress);
    }

    /**
     * The toast is centred on screen instead of the default bottom position.
     */
    private void showToastMessage(Context context, int resMsg) {
        Toast toast = Toast.makeText(context, resMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
