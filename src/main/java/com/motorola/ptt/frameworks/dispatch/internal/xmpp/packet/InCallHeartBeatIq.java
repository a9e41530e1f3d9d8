/*
 * Models the server's in-call ping: the nested Provider reads only the sid attribute of a ping
 * element in omic1, and getChildElementXML writes that sid back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server's check, during a call, that the client still holds session sid.
 */
public class InCallHeartBeatIq extends IQ {

    public static final String ELEMENT_NAME = "ping";

    /**
     * Public and set directly by the provider; null when the element has no sid.
     */
    public String sid;

    public InCallHeartBeatIq() {
        // GET is also IQ's default, so this only makes the type explicit.
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + sid + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            InCallHeartBeatIq heartBeat = new InCallHeartBeatIq();
            heartBeat.sid = parser.getAttributeValue("", "sid");
            return heartBeat;
        }
    }
}
