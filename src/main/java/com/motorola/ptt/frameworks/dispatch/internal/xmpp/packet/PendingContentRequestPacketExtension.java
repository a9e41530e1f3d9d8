/*
 * A fixed element with no attributes, so toXML always returns the same string.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Asks the content server to send again the content pages still waiting for this user.
 */
public class PendingContentRequestPacketExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "pending-content";

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        // Must match the xmlns that toXML writes, because Packet.getExtension finds extensions by
        // this value.
        return "ocontent1";
    }

    @Override
    public String toXML() {
        return "<" + ELEMENT_NAME + " xmlns='ocontent1' />";
    }
}
