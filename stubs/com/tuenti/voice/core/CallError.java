package com.tuenti.voice.core;

/**
 * Stand-in for the outside voice client's peer-to-peer call errors (see VoiceClient). Sent to the
 * app as ordinals through CallManager.handleCallError.
 */
public enum CallError {
    NONE,
    /** The peer could not be reached: the server answered the call request with an error. */
    UNREACHABLE,
    /** The peer did not answer the call request in time. */
    TIMEOUT;

    public static CallError fromInteger(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
