/*
 * Builds the request for a user's or crowd's capabilities; the for attribute carries whatever
 * setForUser last stored, so call it before the packet is written.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Asks the content server for the capabilities of a user or crowd; answered by a
 * CapabilityIqResult.
 */
public class ContentCapReqIq extends IQ {

    private String mForUser;

    public void setForUser(String forUser) {
        mForUser = forUser;
    }

    @Override
    public String getChildElementXML() {
        // An unset user is written as for='null'.
        return "<" + CapabilityIqResult.ELEMENT_NAME + " xmlns='ocontent1' for='" + mForUser + "' />";
    }
}
