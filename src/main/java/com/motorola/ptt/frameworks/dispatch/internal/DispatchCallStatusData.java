/*
 * Mutable event value; its fields are public, so direct field access and the getters always see
 * the same values.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * A status event of the current dispatch call, sent to call-status listeners.
 */
public class DispatchCallStatusData {
    public enum StatusType {
        NONE,
        GROUP_CALL_TALKER_ID,
        CROWDCALL_DATA,
        DISPATCH_FLOOR_REQUEST_FAILED,
        DISPATCH_BUSY
    }

    /**
     * Stays NONE when the no-argument constructor is used and nothing assigns it later.
     */
    public StatusType statusType = StatusType.NONE;
    public DispatchConnection dispatchConnection;

    public DispatchCallStatusData() {
    }

    public DispatchCallStatusData(StatusType statusType, DispatchConnection dispatchConnection) {
        this.statusType = statusType;
        this.dispatchConnection = dispatchConnection;
    }

    public StatusType getStatusType() {
        return statusType;
    }

    public DispatchConnection getDispatchConnection() {
        return dispatchConnection;
    }
}
