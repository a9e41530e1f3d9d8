/*
 * Receives the typed text when the message bar sends it, or a cancel.
 */
package com.motorola.ptt.conversation.buttonbar.ui.messaging;

import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;

public interface MessageControlBarListener extends ControlBarListener {

    void onSend(String message);

    void onCancel();
}
