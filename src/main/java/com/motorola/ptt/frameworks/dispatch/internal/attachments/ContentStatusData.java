/*
 * Mutable holder for one content status notification: content id, status, content type, peer jid,
 * two server timestamps and a live-location session. Each field stays null or 0 until its setter
 * runs.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;

/**
 * Data helper class for the content status notification packet.
 */
public class ContentStatusData {
    private String mId; // the content id
    private EventStatus.Status mStatus; // the status
    private ContentTypes mType; // the content type
    /**
     * Stored as a full jid; getAddressUfmi converts it on demand.
     */
    private String mAddressJid; // the sender/receiver jid
    private long mServerCurrentDate;
    private long mServerReceivingDate;
    private String mLiveLocationSession;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public EventStatus.Status getStatus() {
        return mStatus;
    }

    public void setStatus(EventStatus.Status status) {
        mStatus = status;
    }

    public ContentTypes getType() {
        return mType;
    }

    public void setType(ContentTypes type) {
        mType = type;
    }

    public void setAddressJid(String addressJid) {
        mAddressJid = addressJid;
    }

    public String getAddressJid() {
        return mAddressJid;
    }

    /**
     * Derives the UFMI from the stored jid through DispatchNumberUtils on each call, and returns
     * null when no jid has been set.
     */
    public String getAddressUfmi() {
        return mAddressJid != null ? DispatchNumberUtils.getUfmiFromJid(mAddressJid) : null;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    public void setServerCurrentDate(long date) {
        mServerCurrentDate = date;
    }

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    public void setServerReceivingDate(long receivingDate) {
        mServerReceivingDate = receivingDate;
    }

    public String getLiveLocationSession() {
        return mLiveLocationSession;
    }

    public void setLiveLocationSession(String liveLocationSession) {
        this.mLiveLocationSession = liveLocationSession;
    }

    @Override
    public String toString() {
        // Calls mType.getValue(), so setType must run before this or it throws
        // NullPointerException. The live-location session is not included.
        return ContentStatusData.class.getSimpleName() + " [id=" + mId + ", status=" + mStatus
                + ", type=" + mType.getValue() + ", addressJid=" + mAddressJid
                + ", serverCurrentDate=" + mServerCurrentDate + ", serverReceivingDate="
                + mServerReceivingDate + "]";
    }
}
