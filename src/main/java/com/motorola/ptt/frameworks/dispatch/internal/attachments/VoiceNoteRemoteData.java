/*
 * Models an incoming voice note whose content type is chosen by the caller and returned as given.
 * When the base asks for a destination, generateNewFilePath builds an incoming voice-note path
 * from the sender's JID through DispatchNumberUtils.getUfmiFromJid. VoiceNoteUtils.isOpus, applied
 * to that type, selects the file format. The duration stays 0 until setDuration is called.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.vn.VoiceNoteUtils;

public class VoiceNoteRemoteData extends AbstractFileContentRemoteData {

    private long mDuration;
    private final ContentTypes mType;

    public VoiceNoteRemoteData(
            String originatorJid, String id, String handshakeId,
            String mimetype, ContentTypes type) throws InvalidUserException {
        super(originatorJid, handshakeId, id, mimetype);
        mType = type;
    }

    @Override
    protected String generateNewFilePath() {
        return generateVoiceNotePath(getOriginatorJid(), mType);
    }

    private static String generateVoiceNotePath(String originatorJid, ContentTypes type) {
        return VoiceNoteUtils.generateFilePath(
                MainApp.getInstance(),
                DispatchNumberUtils.getUfmiFromJid(originatorJid),
                ConversationEvent.EventDirection.Incoming,
                VoiceNoteUtils.isOpus(type));
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    @Override
    public ContentTypes getType() {
        return mType;
    }

    /**
     * Uses the runtime class name, so a subclass prints its own name.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
                + "mOriginatorJid=" + getOriginatorJid() + ", "
                + "mId=" + getId() + ", "
                + "mType=" + mType + "]";
    }
}
