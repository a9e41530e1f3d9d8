/*
 * Its only payload is an empty ping child; the IQ base class writes the stanza around it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * XMPP ping (XEP-0199), the keep-alive sent to the server.
 */
public class PingIq extends IQ {

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
