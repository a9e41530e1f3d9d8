package com.tuenti.voice.core;

/**
 * Stand-in for the outside voice client's peer-to-peer call states (see VoiceClient). Sent to the
 * app as ordinals through CallManager.handleCallStateChanged.
 */
public enum CallState {
    NONE,
    SENT_INITIATE,
    RECEIVED_INITIATE,
    RECEIVED_ACCEPT,
    RECEIVED_REJECT,
    RECEIVED_BUSY,
    SENT_TERMINATE,
    RECEIVED_TERMINATE,
    /** The call was dropped because the client logged out or lost its connection. */
    DE_INIT;

    public static CallState fromInteger(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
