/*
 * Models the omicron-message-result reply for a message, carrying the message id, its originator
 * and an error flag. getChildElementXML writes these as attributes of an empty element in omic1,
 * and the nested Provider reads the same attribute names back from the parser's current element.
 * The constructor only sets the RESULT type; no packet ID or addresses are copied from a request
 * here.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class OmicronMessageIqResult extends IQ {

    public static final String ELEMENT_NAME = "omicron-message-result";

    private String mOriginator;
    private String mId;
    private boolean mHasError;


    public OmicronMessageIqResult() {
        setType(IQ.Type.RESULT);
    }

    public void setOriginator(String originator) {
        this.mOriginator = originator;
    }

    @Override
    public String getChildElementXML() {
        // The error attribute is the boolean printed as true or false, which is the form
        // Boolean.valueOf reads back in the Provider.
        return "<" + ELEMENT_NAME + " xmlns='" + "omic1" + "' id='" + escapeAttribute(mId) + "'"
                + " originator='" + escapeAttribute(mOriginator) + "' error='" + mHasError + "' />";
    }

    /**
     * Replaces the five XML special characters with entities so quoted attribute values stay
     * intact. A null input is returned as null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * @return the hasError
     */
    public boolean isHasError() {
        return mHasError;
    }

    /**
     * @param hasError
     *            the hasError to set
     */
    public void setHasError(boolean hasError) {
        this.mHasError = hasError;
    }

    public String getOriginator() {
        return mOriginator;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Any namespace but omic1 fails with a plain Exception, which parseIQ declares.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not a messaging packet");
            }

            OmicronMessageIqResult orr = new OmicronMessageIqResult();
            orr.setOriginator(parser.getAttributeValue("", "originator"));
            orr.setId(parser.getAttributeValue("", "id"));

            // Boolean.valueOf gives true only for "true" in any case. A missing attribute (null),
            // "1" or "yes" all give false, so an absent error flag reads as no error.
            boolean hasError = Boolean.valueOf(parser.getAttributeValue("", "error"));
            orr.setHasError(hasError);

            return orr;
        }
    }
}
