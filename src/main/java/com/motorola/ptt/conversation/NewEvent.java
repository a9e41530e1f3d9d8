/*
 * Carries an unseen event together with its conversation's address and crowd id. Any non-negative
 * crowd id makes isCrowd true, and the default -1 makes it false. getMedia returns what the
 * inherited getRemoteMedia gives, so callers get a RemoteMedia without a cast.
 */
package com.motorola.ptt.conversation;

/**
 * An event not yet seen by the user, read from the new_events view together with the address and
 * crowd of its conversation.
 */
public class NewEvent extends ConversationEvent {

    private String mAddress;
    private long mCrowdId = -1;

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    /**
     * @return the id of the conversation's crowd, or -1 when it is not a crowd conversation
     */
    public long getCrowdId() {
        return mCrowdId;
    }

    public void setCrowdId(long crowdId) {
        mCrowdId = crowdId;
    }

    public boolean isCrowd() {
        return mCrowdId >= 0;
    }

    @Override
    public RemoteMedia getMedia() {
        return getRemoteMedia();
    }
}
