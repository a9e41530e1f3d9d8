/*
 * Two discovery kinds, each with a fixed integer code; getByCode maps a code back to its constant
 * by a linear scan.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

public enum ContactDiscoveryType {
    EMAIL(1), PTN(2);

    private final int mCode;

    ContactDiscoveryType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public static ContactDiscoveryType getByCode(int code) {
        for (ContactDiscoveryType type : ContactDiscoveryType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // Any code other than 1 or 2, such as 0, yields null instead of an exception, so callers
        // must check for null.
        return null;
    }
}
