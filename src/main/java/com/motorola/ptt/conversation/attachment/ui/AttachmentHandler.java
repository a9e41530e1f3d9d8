package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.IntDef;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class for handling sending attachments.
 */
abstract class AttachmentHandler {
    /**
     * Status code returned when sending the file succeeded.
     */
    static final int SUCCESS = 0;

    /**
     * Status code returned when sending the file failed.
     */
    static final int ATTACH_ERROR = 1;

    /**
     * Status code returned when file exceeds the limit size.
     */
    static final int SIZE_LIMIT_EXCEEDED = 2;

    /**
     * Status code returned when sending the file failed from permission denied.
     */
    static final int STORAGE_PERMISSION_DENIED = 4;

    /**
     * Status code returned when sending the file failed from
     * Contacts permission denied.
     */
    static final int CONTACT_PERMISSION_DENIED = 8;

    /**
     * Content Manager that will process file annex record
     */
    final ContentManager mContentManager = ContentManager.getInstance();

    /**
     * Each handler takes the shared ContentManager instance when it is created.
     */
    AttachmentHandler() {
    }

    /**
     * Method to send the file to
     * {@link com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager}.
     * @param context  {@link android.content.Context}.
     * @param srcUri   Source {@link android.net.Uri} to the file.
     * @param userName {@link java.lang.String} destination of file.
     * @return         {@link ErrorStatus} status code.
     */
    public abstract int sendFile(Context context, Uri srcUri, String userName);

    /**
     * Lint-only check for the status codes; RetentionPolicy.SOURCE drops it from the compiled
     * class. The nonzero codes are distinct bits, but flag is not set, so a status is exactly one
     * of these values, never a bitwise combination.
     */
    @IntDef(value = {SUCCESS, ATTACH_ERROR, SIZE_LIMIT_EXCEEDED, STORAGE_PERMISSION_DENIED,
            CONTACT_PERMISSION_DENIED})
    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorStatus {
    }
}
