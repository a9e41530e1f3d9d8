/*
 * Builds the result answering a crowd-create indication, copying its packet id and crowd id so the
 * server can match the reply.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Acknowledges a CrowdCreatedIndicationIq: same packet id, to and from swapped.
 */
public class CrowdCreatedIqResult extends IQ {

    private final String mCrowdId;

    public CrowdCreatedIqResult(CrowdCreatedIndicationIq indication) {
        setType(IQ.Type.RESULT);
        setPacketID(indication.getPacketID());
        // From and to are swapped so the reply goes back to the sender of the indication.
        setFrom(indication.getTo());
        setTo(indication.getFrom());
        mCrowdId = indication.getCrowdId();
    }

    @Override
    public String getChildElementXML() {
        return "<" + CrowdCreatedIndicationIq.ELEMENT_NAME + " xmlns='omic1' crowd-id='" + mCrowdId + "' />";
    }
}
