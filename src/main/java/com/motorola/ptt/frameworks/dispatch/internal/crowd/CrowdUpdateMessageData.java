/*
 * Extends the crowd record with two member-change lists, one for members to add and one for
 * members to remove, and both are kept non-null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.crowd;

import java.util.ArrayList;
import java.util.List;

public class CrowdUpdateMessageData extends CrowdData {
    private List<String> mMembersToAdd = new ArrayList<String>();

    private List<String> mMembersToRemove = new ArrayList<String>();

    public List<String> getMembersToAdd() {
        return mMembersToAdd;
    }

    public void setMembersToAdd(List<String> membersToAdd) {
        // A null argument is replaced by a fresh empty list, so the getter never returns null; a
        // non-null list is stored without copying.
        mMembersToAdd = membersToAdd == null ? new ArrayList<String>() : membersToAdd;
    }

    public List<String> getMembersToRemove() {
        return mMembersToRemove;
    }

    public void setMembersToRemove(List<String> membersToRemove) {
        mMembersToRemove = membersToRemove == null ? new ArrayList<String>() : membersToRemove;
    }
}
