/*
 * Writes a self-closing upgrade-fd element in namespace omic1 that carries only the session id,
 * fixed when the object is made. getNamespace returns the same namespace, so Packet.getExtension
 * can find it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Asks to turn the call of session sid into a full-duplex call.
 */
public class UpgradeToFullDuplex implements PacketExtension {

    public static final String ELEMENT_NAME = "upgrade-fd";

    private final String mSid;

    public UpgradeToFullDuplex(String sid) {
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
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + mSid + "' />";
    }
}
