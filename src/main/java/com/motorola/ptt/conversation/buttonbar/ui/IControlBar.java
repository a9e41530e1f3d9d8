/*
 * A control bar takes its typed listener and redraws itself for voice-note recording and for each
 * dispatch call state.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

public interface IControlBar<T extends ControlBarListener> {

    void setControlBarListener(T listener);

    void updateUiForVnRecording(boolean isRecording);

    void updateUiForDispatchCallState(DispatchCall.State state);
}
