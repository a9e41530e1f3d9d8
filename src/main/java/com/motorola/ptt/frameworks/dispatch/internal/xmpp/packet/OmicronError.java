/*
 * Models the omicron-error extension found inside an error element. The nested Provider copies
 * code, reason and sid from the attributes as strings, and toXML writes the three back in that
 * order; the code stays a string here.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Application error carried inside an error element: a decimal Omicron error code, its reason and
 * the session it concerns.
 */
public class OmicronError implements PacketExtension {

    public static final String ELEMENT_NAME = "omicron-error";

    /**
     * Kept as the attribute text, so a caller wanting the number must parse it; null when the
     * attribute is missing.
     */
    private String mCode;
    private String mReason;
    private String mSid;

    public String getCode() {
        return mCode;
    }

    public String getReason() {
        return mReason;
    }

    public String getSid() {
        return mSid;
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
        // Unset fields appear as the text null, e.g. code='null'.
        return "<" + ELEMENT_NAME + " xmlns='omic1' code='" + mCode + "' reason='" + mReason
                + "' sid='" + mSid + "' />";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Any namespace other than omic1 rejects the element with a plain Exception.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OmicronError error = new OmicronError();
            error.mCode = parser.getAttributeValue("", "code");
            error.mReason = parser.getAttributeValue("", "reason");
            error.mSid = parser.getAttributeValue("", "sid");
            return error;
        }
    }
}
