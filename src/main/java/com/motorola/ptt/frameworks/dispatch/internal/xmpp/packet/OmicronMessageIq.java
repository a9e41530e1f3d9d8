/*
 * Models an omicron-message set IQ in the omic1 namespace, carrying one message with its
 * originator, id, optional target, optional crowd id and two server timestamps. Outgoing messages
 * are filled through the setters and serialized by getChildElementXML. Incoming ones are built by
 * the nested Provider from the attributes of the parser's current element. Only the text fields
 * are written out; the two dates are read from incoming packets but never appear in the generated
 * XML.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class OmicronMessageIq extends IQ {
    private static final String TAG = "OmicronMessageIq";
    public static final String ELEMENT_NAME = "omicron-message";
    public static final String NAMESPACE = "omic1";

    private String mOriginator;
    private String mCid;
    private String mMessage;
    private String mTarget;
    private String mCrowdId;
    /**
     * Stays 0 when the incoming packet has no serverReceivingDate attribute, and holds the local
     * clock time when that attribute is not a number.
     */
    private long   mServerReceivingDate;
    /**
     * Same rules as the receiving date, driven by the serverCurrentDate attribute.
     */
    private long   mServerCurrentDate;

    public OmicronMessageIq() {
        setType(IQ.Type.SET);
    }

    /**
     * @return the mOriginator
     */
    public String getOriginator() {
        return mOriginator;
    }

    /**
     * @param originator the originator to set
     */
    public void setOriginator(String originator) {
        this.mOriginator = originator;
    }

    /**
     * @return the mCid
     */
    public String getCid() {
        return mCid;
    }

    /**
     * @param cid
     *            the cid to set
     */
    public void setCid(String cid) {
        this.mCid = cid;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * @return the target
     */
    public String getTarget() {
        return mTarget;
    }

    /**
     * @param target
     *            the target to set
     */
    public void setTarget(String target) {
        this.mTarget = target;
    }

    /**
     * @return the crowdId
     */
    public String getCrowdId() {
        return mCrowdId;
    }

    /**
     * @param crowdId
     *            the crowdId to set
     */
    public void setCrowdId(String crowdId) {
        this.mCrowdId = crowdId;
    }

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    public void setServerReceivingDate(long receivingDate) {
        this.mServerReceivingDate = receivingDate;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    public void setServerCurrentDate(long currentDate) {
        this.mServerCurrentDate = currentDate;
    }

    @Override
    public String getChildElementXML() {
        // Each optional fragment begins with the closing quote of the attribute before it, so it
        // can be spliced in without breaking the quoting. Target goes after xmlns and crowdId
        // after message, and a null value drops the attribute entirely. Example: target "t" and no
        // crowd id give <omicron-message xmlns='omic1' target='t' originator='…' id='…'
        // message='…'></omicron-message>.
        String crowdIdString = (mCrowdId == null) ? "" : "' crowdId='" + escapeAttribute(mCrowdId);
        String targetString = (mTarget != null) ? "' target='" + escapeAttribute(mTarget) : "";
        // Does our RESULTS need child elements?
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE +
                targetString + "' originator='" + escapeAttribute(mOriginator) + "' id='"
                + escapeAttribute(mCid) + "' message='" + escapeAttribute(mMessage)
                + crowdIdString + "'></" + ELEMENT_NAME + ">";
    }

    /**
     * Replaces the five XML special characters with entities so quoted attribute values stay
     * intact, e.g. x&y becomes x&amp;y. A null input is returned as null.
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

    @Override
    public String toString() {
        // Lists only originator, id and message, not the target, crowd id or dates.
        return "OmicronMessageIq [mOriginator=" + mOriginator + ", mCid=" + mCid + ", mMessage="
                + mMessage + "]";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Any namespace other than omic1 is rejected before the packet is built.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new IllegalArgumentException("Not an omicron Message packet");
            }

            OmicronMessageIq omicronMessageIq = new OmicronMessageIq();
            omicronMessageIq.mCid = parser.getAttributeValue("", "id");
            omicronMessageIq.mOriginator = parser.getAttributeValue("", "originator");
            omicronMessageIq.mTarget = parser.getAttributeValue("", "target");
            omicronMessageIq.mMessage = parser.getAttributeValue("", "message");
            omicronMessageIq.mCrowdId = parser.getAttributeValue("", "crowdId");

            String currentDateStr = parser.getAttributeValue("", "serverCurrentDate");
            String receivingDateStr = parser.getAttributeValue("", "serverReceivingDate");
            // Read once, so both dates fall back to the same local time when both are invalid.
            long now = System.currentTimeMillis();

            // A missing attribute leaves the date at 0. A present but non-numeric value such as
            // "abc" is replaced with the local current time and logged as an error, so a malformed
            // timestamp does not fail the whole parse.
            if (currentDateStr != null) {
                try {
                    omicronMessageIq.setServerCurrentDate(Long.parseLong(currentDateStr));
                } catch (NumberFormatException e) {
                    omicronMessageIq.setServerCurrentDate(now);
                    OLog.e(TAG, "Server current date for message is not valid!");
                }
            }

            // Same rule for the receiving date, checked independently of whether the current date
            // parsed.
            if (receivingDateStr != null) {
                try {
                    omicronMessageIq.setServerReceivingDate(Long.parseLong(receivingDateStr));
                } catch (NumberFormatException e) {
                    omicronMessageIq.setServerReceivingDate(now);
                    OLog.e(TAG, "Server receiving date for message is not valid!");
                }
            }

            return omicronMessageIq;
        }
    }
}
