/*
 * Immutable holder that pairs the two results so a task can return them as one value; it is
 * package-private to the loader.
 */
package com.motorola.ptt.callmanager.crowd.loader;

import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.Crowd;

import java.util.List;

/**
 * Result of a CrowdLoadTask: the crowd and its call participants.
 */
final class LoadedCrowd {
    private final Crowd mCrowd;
    /**
     * The list reference is kept, not copied, so later changes by its owner show through
     * getParticipants.
     */
    private final List<CrowdCallParticipant> mParticipants;

    LoadedCrowd(Crowd crowd, List<CrowdCallParticipant> participants) {
        mCrowd = crowd;
        mParticipants = participants;
    }

    Crowd getCrowd() {
        return mCrowd;
    }

    List<CrowdCallParticipant> getParticipants() {
        return mParticipants;
    }
}
