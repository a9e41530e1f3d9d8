/*
 * A tagged value: readers must look at type before casting data, or the cast can fail at run time.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * One entry of a call status list. type: 0 address or talker, 1 and 2 group talker, 9 call id
 * (a String), 11 crowd originator, 12 crowd address, 13 full duplex (Boolean), 14 crowd
 * participant statuses (HashMap), 15 recording (Boolean).
 */
public class CallStatusData {
    public Object data;
    public int type;
}
