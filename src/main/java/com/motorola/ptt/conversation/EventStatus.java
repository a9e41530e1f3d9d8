/*
 * Holds the delivery state of one conversation event for one address: the event id, the address, a
 * Status and the time that status was set. Instances are filled by EventStatusDAO from database
 * rows or built with the full constructor before being inserted.
 */
package com.motorola.ptt.conversation;

import java.io.Serializable;

public class EventStatus implements Serializable {
     /**
      * Several constants share a rank (Pending, CheckingCapabilities, NeedCapabilityCheck, Resend
      * and Paused are all 3), and the rank is not the ordinal; EventStatusDAO stores the ordinal,
      * so the declaration order of the constants must not change or stored rows would decode to
      * different statuses.
      */
     public enum Status {
        Delivered(0),
        Pending(3),
        Failed(4),
        Sent(1),
        Transferring(2),
        Received(5),
        CheckingCapabilities(3),
        NeedCapabilityCheck(3),
        Resend(3),
        Resending(2),
        MediaNotAvailable(4),
        Paused(3),
        Cancelled(6);

        // The order that the status takes into account if there is some conflict between the address status.
        final int order;

        Status(int order) {
            this.order = order;
        }
    };

    /**
     * Stays -1 until an id is assigned, as EventStatusDAO does when it reads a row.
     */
    private long mId = -1L;
    private long mConversationEventId;
    private String mAddress;
    private Status mStatus;
    private long mTimestamp = 0;

    public EventStatus() {

    }

    public EventStatus(long conversationEventId, String address, Status status, long timestamp) {
        mConversationEventId = conversationEventId;
        mAddress = address;
        mStatus = status;
        mTimestamp = timestamp;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getConversationEventId() {
        return mConversationEventId;
    }

    public void setConversationEventId(long conversationEventId) {
        mConversationEventId = conversationEventId;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
