/*
 * Holds the session id and end code of an omic1 end element, as read by the provider. toXML writes
 * both back in the same form.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server ended the call of session sid; code is the decimal end cause.
 */
public class CallEnd implements PacketExtension {

    public static final String ELEMENT_NAME = "end";

    private String mSid;
    private String mCode;

    public String getSid() {
        return mSid;
    }

    public String getCode() {
        return mCode;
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
        // A missing attribute is written as the text null.
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + mSid + "' code='" + mCode + "' />";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            CallEnd callEnd = new CallEnd();
            callEnd.mSid = parser.getAttributeValue("", "sid");
            // The code stays a string; whoever reads it has to parse it.
            callEnd.mCode = parser.getAttributeValue("", "code");
            return callEnd;
        }
    }
}
