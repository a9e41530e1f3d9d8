/*
 * Pairs a local file with the remote media it came from, if any. A RemoteMedia builds the file
 * from its path, while a bare File leaves the media null.
 */
package com.motorola.ptt.media;

import com.motorola.ptt.conversation.RemoteMedia;

import java.io.File;

public class MediaData {

    private final File mFile;
    private final RemoteMedia mMedia;
    /**
     * Never assigned here, so it reads 0 unless a subclass sets it.
     */
    protected long mDuration;

    public MediaData(RemoteMedia media) {
        mFile = new File(media.getPath());
        mMedia = media;
    }

    public MediaData(File file) {
        mFile = file;
        mMedia = null;
    }

    public long getDuration() {
        return mDuration;
    }

    public RemoteMedia getMedia() {
        return mMedia;
    }

    public File getFile() {
        return mFile;
    }

    public String getFilePath() {
        return mFile.getAbsolutePath();
    }
}
