/*
 * Describes an outgoing image upload. The source is the RemoteMedia's path URI and the content id
 * is its remote id. The metadata entry "dimension" is formatted as width x height, so 640 and 480
 * give "640x480".
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;

class ImageContentRequestData extends AbstractFileContentRequestData {

    private static final String DIMENSION = "dimension";

    ImageContentRequestData(String destinationJid, String id, RemoteMedia remoteMedia, int width, int height) throws InvalidUserException {
        super(destinationJid, id, remoteMedia.getPathUri());
        setContentId(remoteMedia.getRemoteId());

        mMetaData.put(DIMENSION, width + "x" + height);
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.IMAGE;
    }
}
