/*
 * A crowd entry with no photo, plus whether the local dispatch id owns it.
 */
package com.motorola.ptt.entry;

public class CrowdEntry extends Entry {
    private final boolean mIsOwner;

    public CrowdEntry(String name, String address, boolean isOwner) {
        super(name, address, null);
        mIsOwner = isOwner;
    }

    public boolean isOwner() {
        return mIsOwner;
    }
}
