/*
 * Treats an incoming image as a thumbnail. It is stored as a temporary file in the thumbnail
 * directory instead of under a name derived from the sender.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.media.image.ImageUtils;

import java.io.File;

public class ThumbnailContentRemoteData extends ImageContentRemoteData {

    public ThumbnailContentRemoteData(String originatorJid, String id, String handshakeId, String mimetype) throws InvalidUserException {
        super(originatorJid, id, handshakeId, mimetype);
    }

    @Override
    protected String getUniqueImagePath(String originatorJid) {
        // The JID is not used here. Null is returned when no temporary file could be created.
        File stubFile = ImageUtils.createImageTempFile(MediaUtils.getThumbnailDir());
        return stubFile != null ? stubFile.getPath() : null;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.THUMBNAIL;
    }
}
