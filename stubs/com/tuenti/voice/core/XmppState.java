package com.tuenti.voice.core;

/**
 * Stand-in for the outside voice client's XMPP connection states (see VoiceClient). Sent to the
 * app as ordinals through ConnectionManager.handleXmppStateChanged; the order is the order the
 * connection goes through them.
 */
public enum XmppState {
    NONE, START, OPENING, OPEN, CLOSED;

    public static XmppState fromInteger(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
