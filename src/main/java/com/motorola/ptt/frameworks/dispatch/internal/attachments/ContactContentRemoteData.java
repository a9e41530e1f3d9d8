/*
 * Download target for a contact attachment, labelled with the CONTACT content type.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;

public final class ContactContentRemoteData extends FileContentRemoteData {

    /**
     * Package-private variant taking a File; the public one below takes a path string. Both pass
     * their arguments on unchanged.
     */
    ContactContentRemoteData(String originatorJid, String crowdId, String address, String id,
            File file) throws InvalidUserException {
        super(originatorJid, crowdId, address, id, file);
    }

    public ContactContentRemoteData(String originatorJid, String crowdId, String address, String id,
            String fileLocation) throws InvalidUserException {
        super(originatorJid, crowdId, address, id, fileLocation);
    }

    /**
     * Supplies the local path for a new incoming contact file, built from the conversation address
     * and the Incoming direction.
     */
    @Override
    protected String generateNewFilePath() {
        return MediaUtils.generateNewContactFilePath(getConversationAddress(),
                ConversationEvent.EventDirection.Incoming);
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.CONTACT;
    }

    /**
     * Includes only the originator, the attachment id and the file name.
     */
    @Override
    public String toString() {
        return ContactContentRemoteData.class.getSimpleName() + "[mOriginatorJid="
                + getOriginatorJid() + ", mId=" + getId() + ", fileName=" + getFileName() + "]";
    }
}
