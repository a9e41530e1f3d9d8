package com.tuenti.voice.core.manager;

/**
 * Stand-in for the outside voice client's connection callbacks (see VoiceClient): how the XMPP
 * connection reports its state to the app.
 */
public interface ConnectionManager {

    /** code is an XmppError ordinal; data carries the stream error condition for STREAM. */
    void handleXmppError(int code, String data);

    /** 0 means the server closed the socket (FIN). */
    void handleXmppSocketClose(int closeCode);

    /** state is an XmppState ordinal. */
    void handleXmppStateChanged(int state);

    /** 1 means data was read from the socket. */
    void handleLibjingleWakelock(int wakelock);

    void handleP2pCandidatesReady(boolean ready, String remoteJid, long callId);
}
