/*
 * Describes a content item of type FILE, known either from a local File, whose absolute path and
 * name are passed on, or from a file name alone. generateNewFilePath() reuses the stored name when
 * it asks MediaUtils for a unique path for incoming media, and toString() shows it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;

public class FileContentRemoteData extends AbstractFileContentRemoteData {
    private String mFileName;

    FileContentRemoteData(String originatorJid, String id, String crowdId, String target,
            File file) throws InvalidUserException {
        super(originatorJid, id, crowdId, target, file.getAbsolutePath());
        // Only the last path element is kept as the name; for example, /a/b/report.pdf gives
        // report.pdf.
        mFileName = file.getName();
    }

    public FileContentRemoteData(String originatorJid, String id, String crowdId,
            String target, String fileName) throws InvalidUserException {
        super(originatorJid, id, crowdId, target);
        mFileName = fileName;
    }

    @Override
    protected String generateNewFilePath() {
        String filePath = MediaUtils.generateUniqueFilePath(MainApp.getInstance(),
                ConversationEvent.EventDirection.Incoming, mFileName);

        return filePath;
    }

    @Override
    String getFileName() {
        return mFileName;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.FILE;
    }

    @Override
    public String toString() {
        return FileContentRemoteData.class.getSimpleName() + "[" +
                "mOriginatorJid=" + getOriginatorJid() + ", " +
                "mId=" + getId() + ", " +
                "fileName=" + getFileName() + "]";
    }
}
