package com.tuenti.voice.core;

/**
 * Stand-in for the outside voice client's XMPP error codes (see VoiceClient). Sent to the app as
 * ordinals through ConnectionManager.handleXmppError; both sides use this enum, so the order
 * only has to be stable.
 */
public enum XmppError {
    NONE,
    /** The server sent a stream error; its condition is passed as the error data. */
    STREAM,
    /** SASL authentication was refused. */
    UNAUTHORIZED,
    /** The server offered no TLS although TLS was asked for, or the handshake failed. */
    TLS,
    /** The socket closed without the server closing the stream. */
    CONNECTION_CLOSED,
    /** The server closed the stream. */
    DOCUMENT_CLOSED,
    /** The socket could not be opened, or reading or writing it failed. */
    SOCKET;

    public static XmppError fromInteger(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
