/*
 * Sends contacts to one address by letting ContactAttachmentHandler export each source Uri as a
 * vCard. It turns the handler's failure codes into contact-specific warnings and dialogs.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.motorola.ptt.R;
import com.motorola.ptt.permission.PermissionManager;

/**
 * Task implementation for sending contacts
 */
public final class ContactSenderTask extends SenderTask {
    private final ContactAttachmentHandler mContactAttachmentHandler;

    ContactSenderTask(Activity activity, String address, Uri... srcFiles) {
        super(activity, address, srcFiles);
        mContactAttachmentHandler = new ContactAttachmentHandler();
        // Contact-specific resources replace the values in the inherited message fields.
        mCantFindTitle = R.string.contact_cant_find_title;
        mCantFindMessage = R.string.contact_cant_find_message;
        mCheckingSingular = R.string.checking_contact;
        mCheckingPlural = R.string.checking_contacts;
        mLimitExceededMessage = R.plurals.contact_limit_exceeded_message;
    }

    @Override
    int sendFile(Context context, Uri srcUri) {
        // ContactAttachmentHandler returns SUCCESS, ATTACH_ERROR or CONTACT_PERMISSION_DENIED.
        return mContactAttachmentHandler.sendFile(context, srcUri, mAddress);
    }

    @Override
    protected void onFail(Context context, @AttachmentHandler.ErrorStatus int statusCode) {
        // A permission failure opens the contacts warning whatever the number of files. Other
        // codes get a generic dialog, singular for one file and plural otherwise. In the plural
        // case mFailCount is both the quantity and the format argument, so 2 failures pick the
        // plural form filled with 2.
        if (statusCode == AttachmentHandler.CONTACT_PERMISSION_DENIED) {
            PermissionManager.showContactsWarning(context);
        } else if (mFiles.length == 1) {
            showDialog(context, R.string.sorry, R.string.error_attaching_contact);
        } else {
            // Using all the same messages for multi-failure
            showDialog(context, R.string.sorry,
                    context.getResources().getQuantityString(
                            R.plurals.error_attaching_multiple_contact,
                            mFailCount,
                            mFailCount));
        }
    }

    @Override
    protected boolean useInternalStorage() {
        return true;
    }
}
