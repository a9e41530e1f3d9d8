/*
 * Writes a message stanza from the attributes Packet appends, then only its extensions and error,
 * with no body of its own.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * A message stanza. The server's Omicron notifications arrive as its extensions.
 */
public class Message extends Packet {

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        appendAttributes(buf);
        buf.append('>');
        appendExtensionsAndError(buf);
        return buf.append("</message>").toString();
    }
}
