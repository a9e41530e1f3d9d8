/*
 * Adds message and voice-note button taps to the dispatch bar callbacks.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface ContentControlBarListener extends DispatchControlBarListener {

    void onMessageClicked();

    void onVoiceNoteClicked();
}
