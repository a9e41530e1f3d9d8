/*
 * Receives taps on the top bar's attachment button.
 */
package com.motorola.ptt.conversation.ui;

public interface ContentTopBarListener {

    void onAttachmentButtonClicked();
}
