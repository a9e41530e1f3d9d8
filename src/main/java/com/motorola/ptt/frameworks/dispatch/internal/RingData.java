/*
 * Immutable holder for a call type, call id and accepted flag, created only from this package
 * through its package-private constructor.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/** {@hide } */
public final class RingData {

    private final int mCallType;
    private final int mCallId;
    private final boolean mAccepted;

    RingData(int callType, int callId, boolean accepted) {
        mCallType = callType;
        mCallId = callId;
        mAccepted = accepted;
    }

    public int getCallType() {
        return mCallType;
    }

    public int getCallId() {
        return mCallId;
    }

    public boolean isAccepted() {
        return mAccepted;
    }
}
