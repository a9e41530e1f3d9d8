/*
 * Lists the kinds a dispatch address can be, Invalid among them.
 */
package com.motorola.ptt.util;

/**
 * The kind of a dispatch address, from PttUtils.getAddressType.
 */
public enum AddressType {
    Private,
    TalkGroup,
    Crowd,
    Invalid
}
