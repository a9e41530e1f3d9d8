/*
 * Describes an outgoing voice note upload. The source is a file URI built from the RemoteMedia's
 * local path and the content id is its remote id. The caller supplies the type, so this one class
 * serves each voice-note type it is given.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.net.Uri;

import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;

import java.io.File;

class VoiceNoteRequestData extends AbstractFileContentRequestData {

    private final ContentTypes mType;

    VoiceNoteRequestData(String destinationJid, String id, ContentTypes type, RemoteMedia remoteMedia) throws InvalidUserException {
        super(destinationJid, id, Uri.fromFile(new File(remoteMedia.getPath())));
        setContentId(remoteMedia.getRemoteId());
        mType = type;
    }

    @Override
    public ContentTypes getType() {
        return mType;
    }
}
