/*
 * Base of the tracker's connections. It holds the network call index, the technology, the
 * direction and two start times, and it handles disconnect reporting. A remote end arrives as a
 * numeric code, which disconnectCauseFromCode turns into a DisconnectCause. Codes that match
 * exactly are mapped first; otherwise only codes in the 0x8400 call-end block are decoded by their
 * low ten bits. onDisconnect marks the connection ended, resets the tracker's foreground call and
 * then notifies the phone's listeners. A local hangup recorded beforehand keeps the cause at LOCAL
 * whatever the later end code says. Subclasses supply the address and type-specific state.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;

/**
 * A connection of the call tracker. index is the network's call id (-1 until the call-sent event
 * binds it). When it ends, the foreground call goes back to IDLE_OR_DISCONNECTED and the phone's
 * state and disconnect listeners are told.
 */
public abstract class IdenDispatchConnection extends DispatchConnection {
    int index;
    Dispatch.Technology technology;
    /**
     * Stays NOT_DISCONNECTED until onHangupLocal or onDisconnect sets it.
     */
    DisconnectCause cause = DisconnectCause.NOT_DISCONNECTED;
    protected boolean isIncoming;

    final IdenCallTracker owner;
    private boolean isNewIncoming;
    private int remoteCause;
    /**
     * Set when the object is created, unlike startCallTime, which stays 0 until
     * IdenDispatchCall.update sees the first non-ringing floor state.
     */
    private final long cdrStartCallTime = System.currentTimeMillis();
    long startCallTime;
    private boolean disconnected;

    IdenDispatchConnection(Context context, IdenCallTracker owner, int index, boolean isIncoming,
            Dispatch.Technology technology) {
        this.owner = owner;
        this.index = index;
        this.isIncoming = isIncoming;
        this.technology = technology;
        // A new connection is flagged new exactly when it is incoming; the tracker clears the flag
        // through setIsNewIncomingConnection.
        isNewIncoming = isIncoming;
    }

    boolean isNewIncomingConnection() {
        return isNewIncoming;
    }

    void setIsNewIncomingConnection(boolean isNew) {
        isNewIncoming = isNew;
    }

    /**
     * A hangup from this side: the call-end event that follows is reported as LOCAL.
     */
    void onHangupLocal() {
        cause = DisconnectCause.LOCAL;
    }

    void onRemoteDisconnect(int causeCode) {
        remoteCause = causeCode;
        // The raw code is kept, so both remote and detailed cause getters return it unmapped.
        onDisconnect(disconnectCauseFromCode(causeCode));
    }

    void onDisconnect(DisconnectCause disconnectCause) {
        // Once LOCAL is set, a later network end code cannot overwrite it, so a hang-up from this
        // side is reported as LOCAL.
        if (cause != DisconnectCause.LOCAL) {
            cause = disconnectCause;
        }
        // The flag is set before any notification, so listeners see getState as
        // IDLE_OR_DISCONNECTED and getDispatchCall as null.
        disconnected = true;
        owner.foregroundDispatchCall.onDisconnected();
        owner.phone.notifyDispatchCallStateChanged(DispatchCall.State.IDLE_OR_DISCONNECTED);
        owner.phone.notifyDispatchDisconnect(this);
    }

    boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Call-end codes are 0x8400 plus a release cause of DispatchCallFailCauseNetworkTerm; the other
     * codes are the DispatchBaseCommands.ERR_* values and the extended errors of a failed request.
     */
    static DisconnectCause disconnectCauseFromCode(int code) {
        switch (code) {
            case 0:
                return DisconnectCause.GENERAL_ERROR;
            case DispatchBaseCommands.ERR_ABORTED_NORMAL_RELEASE:
                return DisconnectCause.NORMAL_COMPLETE;
            case DispatchBaseCommands.ERR_OMICRON_CALL_TIMEOUT:
                return DisconnectCause.OMICRON_CALL_TIMEOUT;
            case DispatchBaseCommands.ERR_UNSUPPORTED:
                return DisconnectCause.CALL_NOT_ALLOWED;
            case DispatchBaseCommands.ERR_OUT_OF_SERVICE:
                return DisconnectCause.OUT_OF_SERVICE;
            default:
                break;
        }
        // Keeps the top six bits of a 16-bit code. For example, 0x84A0 & 0xFC00 is 0x8400, and
        // 0x84A0 & 0x3FF is 160 (INVALID_TARGET), which maps to NUMBER_NOT_IN_SERVICE.
        if ((code & 0xFC00) != DispatchBaseCommands.ERR_NORMAL_RELEASE) {
            return DisconnectCause.UNDEFINED;
        }
        // The low ten bits hold the release cause; 0x8400 itself has none of them set, so the mask
        // returns the cause unchanged.
        switch (code & 0x3FF) {
            case DispatchCallFailCauseNetworkTerm.NORMAL_RELEASE:
            case DispatchCallFailCauseNetworkTerm.NORMAL_END:
                return DisconnectCause.NORMAL_COMPLETE;
            case DispatchCallFailCauseNetworkTerm.PLATFORM_REJECT:
                return DisconnectCause.SERVICE_RESTRICTED;
            case DispatchCallFailCauseNetworkTerm.SERVER_ERROR:
                return DisconnectCause.NOT_AVAILABLE;
            case DispatchCallFailCauseNetworkTerm.INVALID_TARGET:
                return DisconnectCause.NUMBER_NOT_IN_SERVICE;
            case DispatchCallFailCauseNetworkTerm.NO_RESPONSE:
                return DisconnectCause.TARGET_NOT_REACHABLE;
            case DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL:
                return DisconnectCause.BUSY_IN_ANOTHER_CALL;
            case DispatchCallFailCauseNetworkTerm.ORIGINATOR_NOT_OMICRON_ALLOWED:
                return DisconnectCause.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED;
            case DispatchCallFailCauseNetworkTerm.TARGET_NOT_FOUND:
                return DisconnectCause.TARGET_NOT_OMICRON_ALLOWED;
            case DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED:
                return DisconnectCause.CALL_TARGET_REJECTED;
            case DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED_LOCAL:
                return DisconnectCause.CALL_TARGET_REJECTED_LOCAL;
            case DispatchCallFailCauseNetworkTerm.BINDING_REQUEST_FAILED:
                return DisconnectCause.OMICRON_BINDING_TIMEOUT;
            // Also covers NON_FATAL_ERROR (98) and BAD_CALL_STATE (232), which have no case of
            // their own.
            default:
                return DisconnectCause.GENERAL_ERROR;
        }
    }

    @Override
    public DisconnectCause getDisconnectCause() {
        return cause;
    }

    @Override
    public boolean isIncoming() {
        return isIncoming;
    }

    @Override
    public Dispatch.Technology getTechnology() {
        return technology;
    }

    @Override
    public int getRemoteDisconnectCause() {
        return remoteCause;
    }

    @Override
    public int getDetailedDisconnectCause() {
        // Returns the same raw code as getRemoteDisconnectCause, or 0 if no remote disconnect was
        // recorded.
        return remoteCause;
    }

    @Override
    public long getStartCallTime() {
        return startCallTime;
    }

    @Override
    public long getCdrStartCallTime() {
        return cdrStartCallTime;
    }

    /**
     * The tracker's foreground call while this connection lasts, null once it has ended.
     */
    @Override
    public DispatchCall getDispatchCall() {
        // All connections share the tracker's single foreground call object; the flag alone
        // decides whether this connection still exposes it.
        return disconnected ? null : owner.foregroundDispatchCall;
    }
}
