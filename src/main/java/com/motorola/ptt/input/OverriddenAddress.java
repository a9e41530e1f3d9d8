/*
 * Holds a target address for the PTT buttons together with the origin that registered it.
 */
package com.motorola.ptt.input;

public final class OverriddenAddress {
    private String mAddress;
    private final OverriddenOrigin mOrigin;

    public OverriddenAddress(String address, OverriddenOrigin origin) {
        mAddress = address;
        mOrigin = origin;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Updating in place keeps the priority queue ordered, because ordering reads only the final
     * origin.
     */
    public void setAddress(String address) {
        mAddress = address;
    }

    OverriddenOrigin getOrigin() {
        return mOrigin;
    }
}
