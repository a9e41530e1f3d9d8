/*
 * Holds a conversation's id, address, crowd id and last event time, and passes them between
 * components as a Parcelable. Outside its package, only the address can be set, and only once.
 */
package com.motorola.ptt.conversation;

import android.os.Parcel;
import android.os.Parcelable;

public class Conversation implements Parcelable {

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /**
     * A value of -1 marks an id that has not been assigned yet. Only the parcel constructor and
     * the package-private setters change it.
     */
    private long mId = -1;
    private String mAddress;
    private long mCrowdId = -1;
    private long mLastEventTimestamp;

    /**
     * Must read in the same order writeToParcel writes (long, string, long, long), or every field
     * after a change is misread.
     */
    private Conversation(Parcel source) {
        mId = source.readLong();
        mAddress = source.readString();
        mCrowdId = source.readLong();
        mLastEventTimestamp = source.readLong();
    }

    public Conversation() {
    }

    public long getId() {
        return mId;
    }

    void setId(long mId) {
        this.mId = mId;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        // Only a non-null address blocks the change, so while the address is still null it can be
        // set later.
        if (mAddress != null) {
            throw new IllegalArgumentException("Cannot change an existing conversation address");
        }
        mAddress = address;
    }

    public long getCrowdId() {
        return mCrowdId;
    }

    void setCrowdId(long mCrowdId) {
        this.mCrowdId = mCrowdId;
    }

    public long getLastEventTimestamp() {
        return mLastEventTimestamp;
    }

    void setLastEventTimestamp(long mLastEventTimestamp) {
        this.mLastEventTimestamp = mLastEventTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mAddress);
        dest.writeLong(mCrowdId);
        dest.writeLong(mLastEventTimestamp);
    }
}
