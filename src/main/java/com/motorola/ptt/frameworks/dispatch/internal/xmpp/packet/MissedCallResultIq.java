/*
 * Builds the result reply to a MissedCallReceivedIq. The constructor copies the request's packet
 * ID and swaps its to and from addresses so the reply goes back to the sender. getChildElementXML
 * writes a missed-calls element in the request's namespace, with the data escaped as an attribute
 * value.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class MissedCallResultIq extends IQ {
    public static final String ELEMENT_NAME = "missed-calls";

    private String mData;

    public MissedCallResultIq(MissedCallReceivedIq req, String data) {
        setType(IQ.Type.RESULT);
        // Reusing the request's ID lets the peer match this result to its set request.
        setPacketID(req.getPacketID());
        setFrom(req.getTo());
        setTo(req.getFrom());
        mData = data;
    }

    /**
     * @return the mData
     */
    public String getData() {
        return mData;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(String data) {
        this.mData = data;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='" + MissedCallReceivedIq.NAMESPACE + "' data='"
                + escapeAttribute(mData) + "' />";
    }

    /**
     * Replaces the five XML special characters with entities so the value cannot close the quoted
     * attribute early; for example a'b<c becomes a&apos;b&lt;c. A null input is returned as null.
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
}
