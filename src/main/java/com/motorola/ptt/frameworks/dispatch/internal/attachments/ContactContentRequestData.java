/*
 * Upload request for a contact attachment: it passes its arguments unchanged to
 * FileContentRequestData and reports the CONTACT content type.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.net.Uri;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;

public final class ContactContentRequestData extends FileContentRequestData {

    ContactContentRequestData(String originatorJid, String address, Uri uri)
            throws InvalidUserException {
        super(originatorJid, address, uri);
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.CONTACT;
    }
}
