package com.tuenti.voice.core.manager;

/**
 * Stand-in for the outside voice client's call callbacks (see VoiceClient): the state of the
 * peer-to-peer (Jingle) call sessions it signals.
 */
public interface CallManager {

    /** errCode is a CallError ordinal. */
    void handleCallError(int errCode, long callId);

    /** callState is a CallState ordinal. */
    void handleCallStateChanged(int callState, String remoteJid, long callId);

    void handleCallTrackerId(long callId, String callTrackerId);

    void handleMissedPrivateCall(String remoteJid);
}
