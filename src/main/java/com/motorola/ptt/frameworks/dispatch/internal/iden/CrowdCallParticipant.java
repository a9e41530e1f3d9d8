/*
 * Pairs a participant's fixed address with its latest status, which the owning connection replaces
 * as updates arrive.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class CrowdCallParticipant {

    private String mAddress;
    private CrowdCallParticipantStatus mStatus;

    public CrowdCallParticipant(String mAddress, CrowdCallParticipantStatus status) {
        this.mAddress = mAddress;
        this.mStatus = status;
    }

    public void setStatus(CrowdCallParticipantStatus mStatus) {
        this.mStatus = mStatus;
    }

    public CrowdCallParticipantStatus getStatus() {
        return mStatus;
    }

    public String getAddress() {
        return mAddress;
    }
}
