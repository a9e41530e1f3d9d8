/*
 * Sends a batch of attachment URIs to one address, routing each by MIME type to an image, contact
 * or generic file handler and counting successes for each kind. The constructor classifies every
 * URI once to pick the dialog strings the base task shows before and during sending. It also reads
 * this device's own capabilities for either a PTT or a crowd address. doInBackground then fetches
 * the recipient's capabilities before the inherited loop calls sendFile for each URI, so a type is
 * sent only when both sides support it. onFail turns the combined error into a user dialog.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.Formatter;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.PttUtils;

class MultipleSenderTask extends SenderTask {
    /**
     * Compared as an exact match, unlike the image type, which is a prefix test so that values
     * such as image/png match.
     */
    private static final String CONTACT_MIME_TYPE = "text/x-vcard";
    private static final String IMAGE_MIME_TYPE = "image";
    private final FileAttachmentHandler mFileAttachmentHandler;
    private final ImageAttachmentHandler mImageAttachmentHandler;
    private final ContactAttachmentHandler mContactAttachmentHandler;
    /**
     * Counts of sends that returned SUCCESS for each kind; incremented in sendFile on the
     * background thread and exposed through the getters below.
     */
    private int mSentFilesCount;
    private int mSentContactsCount;
    private int mSentImagesCount;
    /**
     * Recipient's capabilities, filled in doInBackground; sendFile dereferences it, so sendFile
     * must run after that assignment.
     */
    private Capabilities mCapabilities;
    /**
     * Local capabilities chosen in the constructor; all stay false when the address is neither a
     * valid PTT nor a valid crowd address, so every file is then refused.
     */
    private boolean mIsSelfImageCapable;
    private boolean mIsSelfFileCapable;
    private boolean mIsSelfContactCapable;

    MultipleSenderTask(Activity activity, String address, Uri... files) {
        super(activity, address, files);
        Context context = activity.getApplicationContext();

        mImageAttachmentHandler = new ImageAttachmentHandler(activity, false);
        mFileAttachmentHandler = new FileAttachmentHandler(context);
        mContactAttachmentHandler = new ContactAttachmentHandler();

        // Tracks the shared kind of all URIs: the first URI sets it, and any URI of another kind
        // forces File and stops the scan. For example, image then image gives Image, while image
        // then vCard gives File. It stays null for an empty array, leaving the string fields at
        // their defaults.
        EventMediaSubtype eventMediaSubtype = null;
        for (Uri uri : files) {
            EventMediaSubtype attachmentType;
            String mimeType = MediaUtils.getMimeType(context, uri);
            // A null MIME type falls through to File.
            if (mimeType != null && mimeType.startsWith(IMAGE_MIME_TYPE)) {
                attachmentType = EventMediaSubtype.Image;
            } else if (mimeType != null && mimeType.equals(CONTACT_MIME_TYPE)) {
                attachmentType = EventMediaSubtype.Contact;
            } else {
                attachmentType = EventMediaSubtype.File;
            }
            if (eventMediaSubtype == null) {
                eventMediaSubtype = attachmentType;
            }
            if (eventMediaSubtype != attachmentType) {
                eventMediaSubtype = EventMediaSubtype.File;
                break;
            }
        }
        if (eventMediaSubtype != null) {
            switch (eventMediaSubtype) {
                case Image:
                    mCantFindTitle = R.string.image_cant_find_title;
                    mCantFindMessage = R.string.image_cant_find_message;
                    mCheckingSingular = R.string.checking_image;
                    mCheckingPlural = R.string.checking_images;
                    mLimitExceededMessage = R.plurals.image_limit_exceeded_message;
                    break;
                case Contact:
                    mCantFindTitle = R.string.contact_cant_find_title;
                    mCantFindMessage = R.string.contact_cant_find_message;
                    mCheckingSingular = R.string.checking_contact;
                    mCheckingPlural = R.string.checking_contacts;
                    mLimitExceededMessage = R.plurals.contact_limit_exceeded_message;
                    break;
                case File:
                default:
                    mCantFindTitle = R.string.file_cant_find_title;
                    mCantFindMessage = R.string.file_cant_find_message;
                    mCheckingSingular = R.string.checking_file;
                    mCheckingPlural = R.string.checking_files;
                    mLimitExceededMessage = R.plurals.file_limit_exceeded_message;
                    break;
            }
        }

        // PTT is checked before crowd, so an address valid as both reads the PTT capabilities.
        CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
        if (PttUtils.isValidPttAddress(mAddress)) {
            mIsSelfImageCapable = capabilityManager.isSelfImageCapable();
            mIsSelfFileCapable = capabilityManager.isSelfFileCapable();
            mIsSelfContactCapable = capabilityManager.isSelfContactCapable();
        } else if (PttUtils.isValidCrowdAddress(mAddress)) {
            mIsSelfImageCapable = capabilityManager.isSelfCrowdImageCapable();
            mIsSelfFileCapable = capabilityManager.isSelfCrowdFileCapable();
            mIsSelfContactCapable = capabilityManager.isSelfCrowdContactCapable();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Fetched here, off the UI thread, before the base loop starts calling sendFile, which
        // reads it for every URI.
        mCapabilities = CapabilityManager.getInstance(MainApp.getInstance()
                .getApplicationContext())
                .getCapabilitiesForAddress(mAddress);
        return super.doInBackground(params);
    }

    @Override
    int sendFile(Context context, Uri uri) {
        // stays 1 when the file is filtered out or no side supports its type
        int error = AttachmentHandler.ATTACH_ERROR;
        // Each URI is judged on its own here, unlike the batch-wide choice in the constructor, so
        // a mixed batch still sends its images through the image handler. URIs rejected by
        // filterMimeType are never sent.
        String mimeType = MediaUtils.getMimeType(context, uri);
        if (MediaUtils.filterMimeType(mimeType)) {
            if (mimeType != null && mimeType.startsWith(IMAGE_MIME_TYPE)) {
                // Both this device and the recipient must support images; otherwise the error set
                // above is returned.
                if (mIsSelfImageCapable && mCapabilities.isImageCapable()) {
                    error = mImageAttachmentHandler.sendFile(context, uri, mAddress);
                    if (error == AttachmentHandler.SUCCESS) {
                        mSentImagesCount++;
                    }
                }
            } else if (mimeType != null && mimeType.equals(CONTACT_MIME_TYPE)) {
                if (mIsSelfContactCapable && mCapabilities.isContactCapable()) {
                    error = mContactAttachmentHandler.sendFile(context, uri, mAddress);
                    if (error == AttachmentHandler.SUCCESS) {
                        mSentContactsCount++;
                    }
                }
            } else if (mIsSelfFileCapable && mCapabilities.isFileCapable()) {
                error = mFileAttachmentHandler.sendFile(context, uri, mAddress);
                if (error == AttachmentHandler.SUCCESS) {
                    mSentFilesCount++;
                }
            }
        }
        return error;
    }

    @Override
    protected void onFail(Context context, int error) {
        // error is the OR of the codes from every failed file, so a case below matches only when
        // that OR equals its constant; any other combination reaches default.
        switch (error) {
            // No dialog is shown for either permission code.
            case FILE_NO_EXTERNAL_STORAGE_PERMISSION:
            case AttachmentHandler.CONTACT_PERMISSION_DENIED:
                // ignored
                break;
            case AttachmentHandler.SIZE_LIMIT_EXCEEDED: {
                // The limit shown comes from the file handler even when the batch held images or
                // contacts.
                String maxSize = Formatter.formatFileSize(context,
                        mFileAttachmentHandler.getMaxFileSize());
                // mFiles.length is the batch size, not the failure count: a single-file batch gets
                // a fixed message, while a larger one picks a plural by mFailCount. For example, 2
                // failures out of 5 use the plural form for 2, with 2 and the size filled in.
                if (mFiles.length == 1) {
                    showDialog(context, R.string.sorry,
                            R.string.file_size_limit_exceeded, maxSize);
                } else {
                    Resources resources = context.getResources();
                    showDialog(context, R.string.sorry, resources
                            .getQuantityString(
                                    R.plurals.multiple_file_size_limit_exceeded, mFailCount,
                                    mFailCount, maxSize));
                }
                break;
            }
            default: {
                if (mFiles.length == 1) {
                    showDialog(context, R.string.sorry,
                            R.string.error_attaching_file);
                } else {
                    Resources resources = context.getResources();
                    showDialog(context, R.string.sorry, resources
                            .getQuantityString(
                                    R.plurals.error_attaching_multiple_files, mFailCount,
                                    mFailCount));
                }
                break;
            }
        }
    }

    /**
     * Meaningful once the task has finished, since the counter is written on the background
     * thread.
     */
    int getSentImageCount() {
        return mSentImagesCount;
    }

    int getSentFileCount() {
        return mSentFilesCount;
    }

    int getSentContactsCount() {
        return mSentContactsCount;
    }
}
