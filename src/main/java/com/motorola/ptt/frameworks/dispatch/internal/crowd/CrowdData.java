/*
 * Mutable record describing one crowd: its alias, address and owner address, two server dates held
 * as longs, an active flag, a version number and a member list. The fields are read and written
 * only through plain getters and setters, with no validation.
 */
package com.motorola.ptt.frameworks.dispatch.internal.crowd;

import java.util.List;

public class CrowdData {
    private String mAlias;

    private String mAddress;

    private String mOwnerAddress;

    private long mServerCurrentDate;

    private long mServerReceivingDate;

    /**
     * A new record counts as active until setActive(false) is called.
     */
    private boolean mActive = true;

    /**
     * A freshly built record reports -1 here until setVersion stores another value.
     */
    private int mVersion = -1;

    /**
     * List of String objects containing each member.
     */
    private List<String> mMembers = null;

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getOwnerAddress() {
        return mOwnerAddress;
    }

    public void setOwnerAddress(String ownerAddress) {
        mOwnerAddress = ownerAddress;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * May return null, because the list starts as null and setMembers stores any reference it
     * gets, null included, without copying it.
     */
    public List<String> getMembers() {
        return mMembers;
    }

    public void setMembers(List<String> members) {
        mMembers = members;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    public void setServerCurrentDate(long serverCurrentDate) {
        mServerCurrentDate = serverCurrentDate;
    }

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    public void setServerReceivingDate(long serverReceivingDate) {
        mServerReceivingDate = serverReceivingDate;
    }
}
