/*
 * Named release causes and their log texts. Each value fits in the low ten bits of a call-end
 * code, so IdenDispatchConnection recovers it with code & 0x3FF and then maps it. For example, the
 * end code 0x8400 + 227 masks to 227, which reads as "target-busy-in-another-call".
 * rrcauseToString covers every constant; any other value prints as "unknown(n)", so it never
 * returns null. This gives logs a readable form even for causes that disconnectCauseFromCode folds
 * into GENERAL_ERROR, such as 98 and 232.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * Release causes of a dispatch call ended by the network or the server. They travel in the low
 * bits of the call-end code (DispatchBaseCommands.notifyCallEnded); the names follow the reason
 * texts that go with these codes in the Omicron signalling.
 */
public final class DispatchCallFailCauseNetworkTerm {
    public static final int NORMAL_RELEASE = 0;
    public static final int NON_FATAL_ERROR = 98;
    public static final int PLATFORM_REJECT = 111;
    public static final int NORMAL_END = 128;
    public static final int SERVER_ERROR = 133;
    public static final int INVALID_TARGET = 160;
    public static final int NO_RESPONSE = 192;
    public static final int TARGET_BUSY_IN_ANOTHER_CALL = 227;
    public static final int ORIGINATOR_NOT_OMICRON_ALLOWED = 229;
    public static final int TARGET_NOT_FOUND = 230;
    public static final int BAD_CALL_STATE = 232;
    public static final int CALL_TARGET_REJECTED = 235;
    public static final int CALL_TARGET_REJECTED_LOCAL = 236;
    public static final int BINDING_REQUEST_FAILED = 237;

    /**
     * The private constructor keeps the class as constants and a static helper only.
     */
    private DispatchCallFailCauseNetworkTerm() {
    }

    /**
     * Expects the cause after masking: rrcauseToString(160) returns "invalid-target", while
     * rrcauseToString(300) returns "unknown(300)".
     */
    public static String rrcauseToString(int rrcause) {
        switch (rrcause) {
            case NORMAL_RELEASE:
                return "normal-release";
            case NON_FATAL_ERROR:
                return "non-fatal-error";
            case PLATFORM_REJECT:
                return "platform-reject";
            case NORMAL_END:
                return "normal-end";
            case SERVER_ERROR:
                return "server-error";
            case INVALID_TARGET:
                return "invalid-target";
            case NO_RESPONSE:
                return "no-response";
            case TARGET_BUSY_IN_ANOTHER_CALL:
                return "target-busy-in-another-call";
            case ORIGINATOR_NOT_OMICRON_ALLOWED:
                return "originator-not-omicron-allowed";
            case TARGET_NOT_FOUND:
                return "target-not-found";
            case BAD_CALL_STATE:
                return "bad-call-state";
            case CALL_TARGET_REJECTED:
                return "call-target-rejected";
            case CALL_TARGET_REJECTED_LOCAL:
                return "call-target-rejected-local";
            case BINDING_REQUEST_FAILED:
                return "binding-request-failed";
            default:
                return "unknown(" + rrcause + ")";
        }
    }
}
