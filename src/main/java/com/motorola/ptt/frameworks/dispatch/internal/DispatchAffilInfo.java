/*
 * Immutable pair of technology and talkgroup id; both fields are final and set only by the
 * constructor.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * The result of a talkgroup affiliation, sent to affiliation listeners. A talkgroup id of "0"
 * means not affiliated (the request failed or was refused).
 */
public class DispatchAffilInfo {
    public final Dispatch.Technology technology;
    public final String talkgroupId;

    public DispatchAffilInfo(Dispatch.Technology technology, String talkgroupId) {
        this.technology = technology;
        this.talkgroupId = talkgroupId;
    }
}
