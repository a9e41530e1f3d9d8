/*
 * Holds a member's row id and address; the id is -1 until setId assigns one.
 */
package com.motorola.ptt.crowd;

/**
 * A member of a crowd, as stored in the crowd member table.
 */
public class CrowdMember {

    private long mId = -1;
    private String mAddress;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }
}
