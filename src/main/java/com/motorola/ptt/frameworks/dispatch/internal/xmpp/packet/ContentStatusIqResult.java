/*
 * Writes the acknowledgement of a content status change under ContentStatusIq's element name; the
 * four setters fill its attributes, and any left unset is written as the text null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Acknowledges a ContentStatusIq, echoing its status, content type, content id and user.
 */
public class ContentStatusIqResult extends IQ {

    private String mStatus;
    private String mCtype;
    private String mCid;
    private String mForUser;

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setCtype(String ctype) {
        mCtype = ctype;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public void setForUser(String forUser) {
        mForUser = forUser;
    }

    @Override
    public String getChildElementXML() {
        // Attributes always come out in this fixed order: status, ctype, cid, for.
        return "<" + ContentStatusIq.ELEMENT_NAME + " xmlns='ocontent1' status='" + mStatus
                + "' ctype='" + mCtype + "' cid='" + mCid + "' for='" + mForUser + "' />";
    }
}
