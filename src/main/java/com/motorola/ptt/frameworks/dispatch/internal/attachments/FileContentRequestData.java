/*
 * Request data for uploading a document of type FILE from a content URI. When FileUtils can
 * resolve the URI, the file's complete name is added to the metadata under "fileName"; otherwise
 * that key is absent.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.net.Uri;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.util.FileUtils;

class FileContentRequestData extends AbstractFileContentRequestData {
    private static final String FILE_NAME = "fileName";

    FileContentRequestData(String originatorJid, String id, Uri contentUri)
            throws InvalidUserException {
        super(originatorJid, id, contentUri);

        FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(MainApp.getInstance(), contentUri);

        if (fileInfo != null) {
            mMetaData.put(FILE_NAME, fileInfo.getCompleteName());
        }
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.FILE;
    }
}
