/*
 * Stores the call's floor state, while the owning tracker supplies the connection. update turns a
 * native floor code into a State through stateFromNative and stamps the connection's start time on
 * the first non-ringing state. getState ignores the stored value and reports IDLE_OR_DISCONNECTED
 * whenever the tracker's connection is missing or has ended. onDisconnected puts the stored state
 * back to CONNECTING and clears the interaction flag, so the next connection starts fresh. hangup,
 * requestFloor and upgradeToFullDuplex record that the user acted before handing off to the
 * tracker.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;

/**
 * The tracker's foreground call. It is IDLE_OR_DISCONNECTED while the tracker holds no live
 * connection and CONNECTING from the moment a connection is made until the first floor state
 * arrives. Floor states come from the command interfaces as native codes: 1031 floor granted here,
 * 1033 floor taken by the far end, 1032 floor free after talking, 1034 floor free after listening,
 * 1100 outgoing full-duplex request, 1101 incoming full-duplex request, 1102 full duplex connected.
 */
public class IdenDispatchCall implements DispatchCall {
    static boolean mShouldSendMyInfoXmpp;

    private final IdenCallTracker owner;
    /**
     * Only meaningful while the tracker holds a live connection; getState hides it otherwise.
     */
    private State state = State.CONNECTING;
    private boolean userInteracted;

    IdenDispatchCall(IdenCallTracker owner) {
        this.owner = owner;
    }

    /**
     * Any code outside the seven listed yields null, which update treats as no change.
     */
    static State stateFromNative(int nativeState) {
        switch (nativeState) {
            case 1031:
                return State.TALKING;
            case 1032:
                return State.TALK_INHIBIT;
            case 1033:
                return State.LISTENING;
            case 1034:
                return State.LISTEN_INHIBIT;
            case 1100:
                return State.REMOTE_RINGING;
            case 1101:
                return State.RINGING;
            case 1102:
                return State.FULL_DUPLEX;
            default:
                return null;
        }
    }

    /**
     * Applies a native floor state to the connection's call. Returns true when the state changed.
     * The connection's start time is the first time the floor is held or free.
     */
    boolean update(IdenDispatchConnection connection, int nativeState) {
        State newState = stateFromNative(nativeState);
        // Compared with getState, not with the field, so the first floor code after a disconnect
        // is always taken as a change, because getState reports IDLE there.
        if (newState == null || newState == getState()) {
            return false;
        }
        state = newState;
        // Stamped once, on the first state that is not ringing. For example, 1101 (RINGING) leaves
        // the time at 0, and a following 1102 (FULL_DUPLEX) sets it.
        if (connection.startCallTime == 0 && newState != State.RINGING
                && newState != State.REMOTE_RINGING) {
            connection.startCallTime = System.currentTimeMillis();
        }
        return true;
    }

    void onDisconnected() {
        // Resets to the initial state so the next connection begins in CONNECTING until its first
        // floor code arrives.
        state = State.CONNECTING;
        userInteracted = false;
    }

    boolean isIdle() {
        return getState() == State.IDLE_OR_DISCONNECTED;
    }

    @Override
    public DispatchConnection getConnection() {
        return owner.getConnection();
    }

    @Override
    public State getState() {
        IdenDispatchConnection connection = (IdenDispatchConnection) owner.getConnection();
        // A connection that still exists but has ended also reads as idle, so listeners told of
        // the disconnect already see IDLE_OR_DISCONNECTED.
        if (connection == null || connection.isDisconnected()) {
            return State.IDLE_OR_DISCONNECTED;
        }
        return state;
    }

    @Override
    public Dispatch.Technology getTechnology() {
        DispatchConnection connection = owner.getConnection();
        return connection == null ? Dispatch.Technology.UNKNOWN : connection.getTechnology();
    }

    @Override
    public boolean isFullDuplex() {
        DispatchConnection connection = owner.getConnection();
        // instanceof is false for null, so the call reports false when there is no connection.
        return connection instanceof PrivateCallConnection
                && ((PrivateCallConnection) connection).isFullDuplex();
    }

    @Override
    public boolean hasUserInteracted() {
        return userInteracted;
    }

    @Override
    public void hangup() throws DispatchCallStateException {
        // Set before delegating, so the flag stays true even if the tracker throws.
        userInteracted = true;
        owner.hangup(this);
    }

    @Override
    public void requestFloor() throws DispatchCallStateException {
        userInteracted = true;
        owner.requestFloor(this);
    }

    @Override
    public void releaseFloor() throws DispatchCallStateException {
        // Releasing the floor does not count as user interaction, unlike the other three actions.
        owner.releaseFloor(this);
    }

    @Override
    public void upgradeToFullDuplex() throws DispatchCallStateException {
        userInteracted = true;
        owner.upgradeToFullDuplex(this);
    }
}
