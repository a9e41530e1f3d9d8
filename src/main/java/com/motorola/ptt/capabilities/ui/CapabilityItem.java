/*
 * Holds one row's display name, checked state and capability enum value; the enum ordinal serves
 * as the row's stable id.
 */
package com.motorola.ptt.capabilities.ui;

import com.motorola.ptt.capabilities.CapabilitiesIndex;

public final class CapabilityItem {
    private String mName;
    private boolean mState;
    private CapabilitiesIndex mCapabilityMask;

    CapabilityItem(String name, boolean state, CapabilitiesIndex mask) {
        mName = name;
        mState = state;
        mCapabilityMask = mask;
    }

    public boolean isState() {
        return mState;
    }

    public void setState(boolean state) {
        mState = state;
    }

    public String getName() {
        return mName;
    }


    CapabilitiesIndex getCapabilityMask() {
        return mCapabilityMask;
    }

    /**
     * Each enum constant has its own ordinal, so ids never collide within one list.
     */
    public long getId() {
        return mCapabilityMask.ordinal();
    }
}
