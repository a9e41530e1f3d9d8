/*
 * Callbacks of the voice-note bar: start, which reports whether recording began, then stop and
 * cancel.
 */
package com.motorola.ptt.conversation.buttonbar.ui.vn;

import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;

public interface VoiceNoteControlBarListener extends ControlBarListener {

    /**
     * @return true if the recording started
     */
    boolean onStartRecording();

    void onStopRecording();

    void onCancelVoiceNote();
}
