/*
 * Immutable value pairing an address with a presence status and a timestamp.
 */
package com.motorola.ptt.presence;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class PresenceInfo {
    public static final int ONLINE = 0;

    public static final int OFFLINE = 1;

    public static final int UNKNOWN = 2;

    /**
     * The source-retained IntDef lets lint flag any int other than ONLINE, OFFLINE or UNKNOWN
     * passed as a status; nothing checks the value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ONLINE, OFFLINE, UNKNOWN})
    public @interface PresenceStatus {}

    private final long mTimestamp;

    private final String mAddress;

    private final int mStatus;

    public PresenceInfo(@NonNull final String address, final long timestamp,
            @PresenceStatus final int status) {
        mAddress = address;
        mTimestamp = timestamp;
        mStatus = status;
    }

    @NonNull
    public String getAddress() {
        return mAddress;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @PresenceStatus
    public int getStatus() {
        return mStatus;
    }

    /**
     * Each predicate compares the stored status exactly, so OFFLINE is the case where both
     * isOnline and isUnknown return false.
     */
    public boolean isOnline() {
        return mStatus == ONLINE;
    }

    public boolean isUnknown() {
        return mStatus == UNKNOWN;
    }
}
