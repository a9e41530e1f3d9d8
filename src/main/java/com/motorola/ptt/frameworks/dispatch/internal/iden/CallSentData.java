/*
 * Plain mutable record filled field by field; subdata is a raw ArrayList, so its element type is
 * unchecked.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import java.util.ArrayList;

/**
 * An outgoing call accepted by the network. service: 1 private, 2 call alert, 3 group, 100 full
 * duplex; callId binds the network's call id to the dialled connection.
 */
public class CallSentData {
    public String number;
    public int numberType;
    public int service;
    public int state;
    public int callId;
    public ArrayList subdata;
}
