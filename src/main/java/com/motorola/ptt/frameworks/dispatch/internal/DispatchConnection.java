package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * Represents a Push to Talk connection on a Dispatch Service, over Iden or other technology.
 *
 */
public abstract class DispatchConnection {
    /**
     * isTargetOffline and shouldUseAutoVoiceNote below sort these values into groups. A new cause
     * counts as offline only if it is added to isTargetOffline. It turns on auto voice note unless
     * it is added to the exclusions there.
     */
    public enum DisconnectCause {
        // An explicit disconnect request
        NORMAL_COMPLETE,

        // Number attempting to activate is not in service
        NUMBER_NOT_IN_SERVICE,

        // Terminated by network
        INTERNET_TROUBLE,

        // Out of order disconnection state
        OUT_OF_ORDER,

        // The bearer service is restricted
        SERVICE_RESTRICTED,

        // The service is not available
        NOT_AVAILABLE,

        // The user has been denied the service
        SERVICE_CONFLICT,

        // The destination party is not available
        TARGET_UNAVAILABLE,

        // The destination party is not authorized
        TARGET_UNAUTHORIZED,

        // A general or network failure occurred
        GENERAL_ERROR,

        // The mobile has been detached from the dispatch service
        OUT_OF_SERVICE,

        // The destination party could not be reached
        TARGET_NOT_REACHABLE,

        // Undefined cause
        UNDEFINED,

        // Disconnect related to call not being allowed
        CALL_NOT_ALLOWED,

        // Due to Call has the Fleet Map Restriction
        CALL_HAS_FLEET_RESTRICTION,

        // Busy in Dispatch
        BUSY_IN_DISPATCH,

        // Busy in SDGC
        BUSY_IN_SDGC,

        // Busy in Data
        BUSY_IN_DATA,

        // Busy in another call
        BUSY_IN_ANOTHER_CALL,

        // Not Disconnect
        NOT_DISCONNECTED,

        // Disconnected locally by the user
        LOCAL,

        // Omega did not respond
        OMEGA_NATIVE_TIMEOUT,

        // Call was not connected to Originator on Omicron Call Timer run out
        OMICRON_CALL_TIMEOUT,

        // Omicron call not allowed for the originator number
        EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED,

        // Omicron call not allowed for dialing number
        TARGET_NOT_OMICRON_ALLOWED,

        // Omicron call ended with timeout of call guard timer
        GUARD_TIMER_EXPIRED,

        // Call was rejected by the target
        CALL_TARGET_REJECTED,

        // Call was rejected locally
        CALL_TARGET_REJECTED_LOCAL,

        // Crowd not found
        CROWD_NOT_FOUND,

        // Crowd version does not match
        BAD_CROWD_VERSION,

        // Unable to bind
        OMICRON_BINDING_TIMEOUT,

        // All call targets are not responding
        CALL_TARGETS_NOT_RESPONDING,

        // Crowd Busy
        CROWD_BUSY_IN_ANOTHER_CALL;

        /**
         * True when the far end is at fault: it is unreachable, not authorized, rejected the call,
         * is busy, or did not respond.
         */
        public boolean isTargetOffline() {
            return (this == TARGET_UNAVAILABLE ||
                    this == TARGET_UNAUTHORIZED ||
                    this == TARGET_NOT_REACHABLE ||
                    this == TARGET_NOT_OMICRON_ALLOWED ||
                    this == CALL_TARGET_REJECTED ||
                    this == CALL_TARGET_REJECTED_LOCAL ||
                    this == BUSY_IN_ANOTHER_CALL ||
                    this == BUSY_IN_DISPATCH ||
                    this == BUSY_IN_DATA ||
                    this == BUSY_IN_SDGC ||
                    this == CALL_TARGETS_NOT_RESPONDING);
        }
    }

    /**
     * Opaque to this class: only stored by setUserData and returned by getUserData.
     */
    Object userData;

    /*
     * @hide
     */
    public abstract DisconnectCause getDisconnectCause();

    /**
     * Returns the caller ID or callee ID of a dispatch call.
     */
    public abstract String getAddress();

    /**
     * Return whether this dispatch call is incoming.
     */
    public abstract boolean isIncoming();

    /**
     * True if the state of this dispatch call is alive.
     */
    public boolean isAlive() {
        return getState().isAlive();
    }

    /**
     * Returns the state of the associated dispatch call, or IDLE_OR_DISCONNECTED if there is none.
     */
    public DispatchCall.State getState() {
        DispatchCall dispatchCall = getDispatchCall();
        // A connection with no call attached reports IDLE_OR_DISCONNECTED rather than failing, so
        // isAlive also works then.
        if (dispatchCall == null) {
            return DispatchCall.State.IDLE_OR_DISCONNECTED;
        }
        return dispatchCall.getState();
    }

    /**
     * The technology used by this connection.
     */
    public abstract Dispatch.Technology getTechnology();

    public abstract int getRemoteDisconnectCause();

    public abstract int getDetailedDisconnectCause();

    public abstract long getStartCallTime();

    public abstract long getCdrStartCallTime();

    public abstract DispatchCall getDispatchCall();

    public Object getUserData() {
        return this.userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * True for every cause except NORMAL_COMPLETE, CALL_HAS_FLEET_RESTRICTION, LOCAL and
     * GUARD_TIMER_EXPIRED, including NOT_DISCONNECTED and UNDEFINED. Never returns null despite
     * the boxed type. getDisconnectCause is called up to four times, so it should return the same
     * value each time.
     */
    public Boolean shouldUseAutoVoiceNote() {
        if ((getDisconnectCause() != DisconnectCause.NORMAL_COMPLETE
                && getDisconnectCause() != DisconnectCause.CALL_HAS_FLEET_RESTRICTION
                && getDisconnectCause() != DisconnectCause.LOCAL
                && getDisconnectCause() != DisconnectCause.GUARD_TIMER_EXPIRED)) {
            return true;
        } else {
            return false;
        }
    }
}
