/*
 * Builds the result answering a crowd-delete indication, copying its packet id and crowd id so the
 * server can match the reply.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Acknowledges a CrowdDeletedIndicationIq: same packet id, to and from swapped.
 */
public class CrowdDeletedIqResult extends IQ {

    private final String mCrowdId;

    public CrowdDeletedIqResult(CrowdDeletedIndicationIq indication) {
        setType(IQ.Type.RESULT);
        setPacketID(indication.getPacketID());
        // From and to are swapped so the reply goes back to the sender of the indication.
        setFrom(indication.getTo());
        setTo(indication.getFrom());
        mCrowdId = indication.getCrowdId();
    }

    @Override
    public String getChildElementXML() {
        return "<" + CrowdDeletedIndicationIq.ELEMENT_NAME + " xmlns='omic1' crowd-id='" + mCrowdId + "' />";
    }
}
