/*
 * A group-call connection whose address is the talkgroup string given at construction. The
 * connection also holds a mutable talker id that callers set and read as the floor holder changes.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * Connection of a talkgroup call. The address is the talkgroup ("#" + id); the talker id is the
 * unit holding the floor, kept while someone talks or listens.
 */
public class GroupCallConnection extends IdenDispatchConnection {
    private final String talkGroupAddress;
    /**
     * Null until setTalkerId is first called; nothing in the class clears it.
     */
    private String talkerId;

    GroupCallConnection(Context context, int talkGroup, int subGroup, IdenCallTracker owner,
            int index, boolean isIncoming, Dispatch.Technology technology, String talkGroupAddress) {
        super(context, owner, index, isIncoming, technology);
        this.talkGroupAddress = talkGroupAddress;
    }

    @Override
    public String getAddress() {
        return talkGroupAddress;
    }

    public void setTalkerId(String talkerId) {
        this.talkerId = talkerId;
    }

    public String getTalkerId() {
        return talkerId;
    }
}
