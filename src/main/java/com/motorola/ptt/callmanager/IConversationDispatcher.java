/*
 * Callers push each new call state and each start or stop of voice-note recording; the implementer
 * only updates its views.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

/**
 * Receives the call and voice-note recording states that a conversation screen shows.
 */
public interface IConversationDispatcher {
    void updateUiForDispatchCallState(DispatchCall.State state);

    void updateUiForVnRecording(boolean isRecording);
}
