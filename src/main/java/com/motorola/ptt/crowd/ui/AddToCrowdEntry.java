/*
 * A crowd entry with two extra flags that the loader computes for the contact being added. canAdd
 * combines them with ownership, and the view holder reads the flags to enable a row or explain why
 * it is disabled.
 */
package com.motorola.ptt.crowd.ui;

import com.motorola.ptt.entry.CrowdEntry;

class AddToCrowdEntry extends CrowdEntry {
    private final boolean mAlreadyMember;
    private final boolean mMemberLimitReached;

    AddToCrowdEntry(String name, String address, boolean owner, boolean alreadyMember, boolean memberLimitReached) {
        super(name, address, owner);
        mAlreadyMember = alreadyMember;
        mMemberLimitReached = memberLimitReached;
    }

    public boolean isAlreadyMember() {
        return mAlreadyMember;
    }

    public boolean isMemberLimitReached() {
        return mMemberLimitReached;
    }

    public boolean canAdd() {
        // True only for an owned crowd that lacks the contact and isn't full. For example, an
        // owned crowd that is not full but already holds the contact gives false.
        return isOwner() && !isAlreadyMember() && !isMemberLimitReached();
    }
}
