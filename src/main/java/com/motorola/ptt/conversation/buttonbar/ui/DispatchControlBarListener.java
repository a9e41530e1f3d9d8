/*
 * Callbacks for pressing and releasing the dispatch button, and for cancelling the call.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface DispatchControlBarListener extends ControlBarListener {

    void onDispatchButtonTouchDown();

    void onDispatchButtonTouchUp();

    void onCancelCall();
}
