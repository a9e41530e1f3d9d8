/*
 * Receives the outcome of a control bar that asks the user for a yes-or-no answer.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface ConfirmationControlBarListener extends ControlBarListener {

    void onAccept();

    void onCancel();

    /**
     * The bar went away without an answer.
     */
    void onIgnore();
}
