/*
 * Builds the MediaData of a voice note from a local file or a remote media. In both cases the
 * duration is set from the file that getFile returns once the base class has been built.
 */
package com.motorola.ptt.vn;

import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.media.MediaData;

import java.io.File;

/**
 * A voice note file; its duration is worked out from the file by VoiceNoteUtils.
 */
public class VoiceNoteData extends MediaData {

    public VoiceNoteData(File file) {
        super(file);
        mDuration = VoiceNoteUtils.calculateDuration(getFile());
    }

    public VoiceNoteData(RemoteMedia media) {
        super(media);
        mDuration = VoiceNoteUtils.calculateDuration(getFile());
    }
}
