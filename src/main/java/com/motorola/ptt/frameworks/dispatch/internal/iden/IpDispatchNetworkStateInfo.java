/*
 * Immutable snapshot of IP dispatch network state: whether service is up, the talkgroup id,
 * affiliating and attaching flags, and an out-of-service reason code, all fixed at construction.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * {@hide}
 */
public class IpDispatchNetworkStateInfo {
    public final boolean inService;
    public final int talkgroupId;
    public final boolean isAffiliating;
    public final boolean isAttaching;
    public final int outOfServiceReason;

    public IpDispatchNetworkStateInfo(boolean inService, int talkgroupId, boolean isAffiliating,
            boolean isAttaching, int outOfServiceReason) {
        this.inService = inService;
        this.talkgroupId = talkgroupId;
        this.isAffiliating = isAffiliating;
        this.isAttaching = isAttaching;
        this.outOfServiceReason = outOfServiceReason;
    }
}
