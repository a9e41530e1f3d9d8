/*
 * Ordinals are the numbers exchanged with servers, so the constants must keep this order, and a
 * new type can only be appended.
 */
package com.motorola.ptt.call;

/**
 * Call type as the servers number it: MissedCallInfo reads the server's "event" as values()[event]
 * and OmegaCdr sends the ordinal. The first four follow DispatchManager.DISPATCH_CALL_TYPE_*
 * (NONE 0, PRIVATE_CALL 1, TALK_GROUP 2, CALL_ALERT 3); the two Omicron-only types follow them in
 * the order the code lists them.
 */
public enum ServerCallType {
    NONE,
    PRIVATE_CALL,
    TALK_GROUP,
    CALL_ALERT,
    FULL_DUPLEX,
    OMICRON_GROUP_CALL
}
