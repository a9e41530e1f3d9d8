/*
 * Holds one recents row: it is filled through setters and compared with equals, which reports
 * whether anything shown in the row has changed. Duration has a setter but no getter, so equals is
 * its only reader. hashCode covers only address, timestamp, type and subtype, all of which equals
 * also compares, so equal rows always share a hash. Media take part only through their ids.
 */
package com.motorola.ptt.conversation;

import java.util.Objects;

/**
 * A conversation in the recents list with its latest event, as read by
 * {@link ConversationDAO#getRecentConversation}.
 */
public class RecentConversation {

    private String mAddress;
    private String mControlMessageData;
    private String mCrowdAlias;
    private String mCrowdOwnerAddress;
    private String mCrowdOwnerName;
    private ConversationEvent.EventDirection mDirection;
    /**
     * Written through setDuration and read only by equals.
     */
    private long mDuration;
    private boolean mHasNewEvents;
    private boolean mMissed;
    private String mOriginatorAddress;
    private String mOriginatorName;
    private int mSubtype;
    private long mTimestamp;
    private ConversationEvent.EventType mType;
    /**
     * Only its id counts in equals. Two RemoteMedia objects with id 5 but different text or paths
     * leave the rows equal, and null media equals only null media.
     */
    private RemoteMedia mMedia;

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getControlMessageData() {
        return mControlMessageData;
    }

    public void setControlMessageData(String controlMessageData) {
        mControlMessageData = controlMessageData;
    }

    public String getCrowdAlias() {
        return mCrowdAlias;
    }

    public void setCrowdAlias(String crowdAlias) {
        mCrowdAlias = crowdAlias;
    }

    public String getCrowdOwnerAddress() {
        return mCrowdOwnerAddress;
    }

    public void setCrowdOwnerAddress(String crowdOwnerAddress) {
        mCrowdOwnerAddress = crowdOwnerAddress;
    }

    public String getCrowdOwnerName() {
        return mCrowdOwnerName;
    }

    public void setCrowdOwnerName(String crowdOwnerName) {
        mCrowdOwnerName = crowdOwnerName;
    }

    public ConversationEvent.EventDirection getDirection() {
        return mDirection;
    }

    public void setDirection(ConversationEvent.EventDirection direction) {
        mDirection = direction;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public boolean hasNewEvents() {
        return mHasNewEvents;
    }

    public void setHasNewEvents(boolean hasNewEvents) {
        mHasNewEvents = hasNewEvents;
    }

    public boolean isMissed() {
        return mMissed;
    }

    public void setMissed(boolean missed) {
        mMissed = missed;
    }

    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    public void setOriginatorAddress(String originatorAddress) {
        mOriginatorAddress = originatorAddress;
    }

    public String getOriginatorName() {
        return mOriginatorName;
    }

    public void setOriginatorName(String originatorName) {
        mOriginatorName = originatorName;
    }

    public int getSubtype() {
        return mSubtype;
    }

    public void setSubtype(int subtype) {
        mSubtype = subtype;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public ConversationEvent.EventType getType() {
        return mType;
    }

    public void setType(ConversationEvent.EventType type) {
        mType = type;
    }

    public RemoteMedia getMedia() {
        return mMedia;
    }

    public void setMedia(RemoteMedia media) {
        mMedia = media;
    }

    /**
     * Equal when every column shown in the recents row is the same; media are compared by id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, and it lets an instance of a subclass compare equal to
        // this one.
        if (!(o instanceof RecentConversation)) {
            return false;
        }
        RecentConversation other = (RecentConversation) o;
        // Enums are compared with ==, which is exact because each constant has a single instance;
        // strings go through Objects.equals, so two nulls match.
        return mDuration == other.mDuration
                && mHasNewEvents == other.mHasNewEvents
                && mMissed == other.mMissed
                && mSubtype == other.mSubtype
                && mTimestamp == other.mTimestamp
                && mDirection == other.mDirection
                && mType == other.mType
                && Objects.equals(mAddress, other.mAddress)
                && Objects.equals(mControlMessageData, other.mControlMessageData)
                && Objects.equals(mCrowdAlias, other.mCrowdAlias)
                && Objects.equals(mCrowdOwnerAddress, other.mCrowdOwnerAddress)
                && Objects.equals(mCrowdOwnerName, other.mCrowdOwnerName)
                && Objects.equals(mOriginatorAddress, other.mOriginatorAddress)
                && Objects.equals(mOriginatorName, other.mOriginatorName)
                && (mMedia == null ? other.mMedia == null
                        : other.mMedia != null && mMedia.getId() == other.mMedia.getId());
    }

    @Override
    public int hashCode() {
        // Hashes a subset of what equals compares: rows that differ only in mMissed, for example,
        // share a hash but are unequal. Changing address, timestamp, type or subtype while the
        // object is a key in a hash set or map leaves it under its old hash.
        return Objects.hash(mAddress, mTimestamp, mType, mSubtype);
    }
}
