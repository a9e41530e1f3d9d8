/*
 * Contract of the foreground call: a connection with a floor state, a technology and user-driven
 * floor actions, each of which can throw DispatchCallStateException.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * The dispatch call in the foreground: its state follows the floor of the current connection.
 */
public interface DispatchCall {

    /**
     * The first six follow DispatchManager.DETAILED_DISPATCH_CALL_STATE_* (0-5).
     */
    enum State {
        IDLE_OR_DISCONNECTED,
        CONNECTING,
        TALKING,
        LISTENING,
        LISTEN_INHIBIT,
        TALK_INHIBIT,
        RINGING,
        REMOTE_RINGING,
        FULL_DUPLEX;

        /**
         * Only IDLE_OR_DISCONNECTED counts as dead, so CONNECTING, both ringing states and the
         * inhibit states all report true.
         */
        public boolean isAlive() {
            return this != IDLE_OR_DISCONNECTED;
        }
    }

    DispatchConnection getConnection();

    State getState();

    Dispatch.Technology getTechnology();

    boolean isFullDuplex();

    boolean hasUserInteracted();

    void hangup() throws DispatchCallStateException;

    void requestFloor() throws DispatchCallStateException;

    void releaseFloor() throws DispatchCallStateException;

    void upgradeToFullDuplex() throws DispatchCallStateException;
}
