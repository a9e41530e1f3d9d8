/*
 * Builds the single abort element for one session id; it is never parsed.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Sent in a message to end the call of session sid on the server.
 */
public class CallAbort implements PacketExtension {

    public static final String ELEMENT_NAME = "abort";

    private final String mSid;

    public CallAbort(String sid) {
        mSid = sid;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    @Override
    public String toXML() {
        // The sid is written into the attribute exactly as given to the constructor.
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + mSid + "' />";
    }
}
