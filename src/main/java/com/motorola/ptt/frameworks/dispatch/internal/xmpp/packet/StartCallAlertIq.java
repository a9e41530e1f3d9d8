/*
 * Builds the call alert's child element, with target written into its attribute as set; the IQ
 * base class wraps it in the stanza, and target stays null until setTarget is called.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Request to send a call alert ("ca") to target, a bare JID.
 */
public class StartCallAlertIq extends IQ {

    public static final String ELEMENT_NAME = "ca";

    private String mTarget;

    public void setTarget(String target) {
        mTarget = target;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' target='" + mTarget + "' />";
    }
}
