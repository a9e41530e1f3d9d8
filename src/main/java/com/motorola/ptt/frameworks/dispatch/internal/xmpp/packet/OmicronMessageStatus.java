/*
 * Carries a delivery status for an omicron message as an omicron-message-status extension in
 * omic1, with message id, originator, target, ack type and two server timestamps. toXML writes
 * every field as an attribute of an empty element, escaping the text fields, and the nested
 * Provider reads the same attribute names back. The two ACK_TYPE constants name the ack types
 * defined here; setAckType and the Provider store whatever string they get.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class OmicronMessageStatus implements PacketExtension {

    public static final String ELEMENT_NAME = "omicron-message-status";
    public static final String ACK_TYPE_ACK = "ack";
    public static final String ACK_TYPE_REACK = "re-ack";

    /**
     * Exposed through getFrom and setFrom, yet written and read as the originator attribute.
     */
    private String mOriginator;
    private String mCid;
    private String mAckType;
    /**
     * Written as a decimal number in toXML; stays 0 until set or parsed.
     */
    private long mServerCurrentDate;
    private long mServerReceivingDate;
    private String mTarget;

    public OmicronMessageStatus() {
    // Nothing needs to be done here.
    }

    /**
     * @return the from
     */
    public String getFrom() {
        return mOriginator;
    }

    /**
     * @param from
     *            the from to set
     */
    public void setFrom(String from) {
        this.mOriginator = from;
    }

    /**
     * Sets the CID for this packet.
     *
     * @param cid
     *            the packet CID.
     */
    public void setCid(String cid) {
        this.mCid = cid;
    }

    public String getCid() {
        return mCid;
    }

    /**
     * @return the mAckType
     */
    public String getAckType() {
        return mAckType;
    }

    /**
     * @param ackType
     *            the ackType to set
     */
    public void setAckType(String ackType) {
        this.mAckType = ackType;
    }

    /**
     * @return the mServerCurrentDate
     */
    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    /**
     * @param currentDate
     *            the currentDate to set
     */
    public void setServerCurrentDate(long currentDate) {
        this.mServerCurrentDate = currentDate;
    }

    /**
     * @return the mServerReceivingDate
     */
    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    /**
     * @param receivingDate
     *            the receivingDate to set
     */
    public void setServerReceivingDate(long receivingDate) {
        this.mServerReceivingDate = receivingDate;
    }

    /**
     * @return the mTarget
     */
    public String getTarget() {
        return mTarget;
    }

    /**
     * @param mTarget
     *            the mTarget to set
     */
    public void setTarget(String mTarget) {
        this.mTarget = mTarget;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder();
        // Attributes are written in the order target, originator, id, ackType, serverCurrentDate,
        // serverReceivingDate. The dates are appended as plain longs and need no escaping.
        // Example: id "c1", ack type "ack" and dates 5 and 7 give … id='c1' ackType='ack'
        // serverCurrentDate='5' serverReceivingDate='7'></omicron-message-status>.
        xml.append("<").append(ELEMENT_NAME).append(" xmlns='").append(getNamespace())
                .append("'").append(" target='").append(escapeAttribute(mTarget)).append("'")
                .append(" originator='").append(escapeAttribute(mOriginator)).append("'")
                .append(" id='").append(escapeAttribute(mCid))
                .append("'")
                .append(" ackType='").append(escapeAttribute(mAckType))
                .append("'")
                .append(" serverCurrentDate='").append(mServerCurrentDate)
                .append("'")
                .append(" serverReceivingDate='").append(mServerReceivingDate)
                .append("'").append(">")
                .append("</").append(ELEMENT_NAME)
                .append(">");
        return xml.toString();
    }

    /**
     * Replaces the five XML special characters with entities, e.g. a<b becomes a&lt;b. A null
     * input is returned as null.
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
        // Shows only originator and id.
        return "OmicronMessageStatus [mOriginator=" + mOriginator + ", mCid=" + mCid + "]";
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    public static class Provider implements PacketExtensionProvider {
        /**
         * Tag for the error lines logged when a date attribute is not numeric.
         */
        private static final String TAG = OmicronMessageStatus.class.getSimpleName();

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Rejects any element outside omic1 before reading; missing text attributes leave the
            // matching field null.
            if (!parser.getNamespace().equals("omic1")) {
                throw new IllegalArgumentException("Not a omicron Message packet");
            }
            OmicronMessageStatus omicronMessageStatus = new OmicronMessageStatus();
            omicronMessageStatus.mCid = parser.getAttributeValue("", "id");
            omicronMessageStatus.mOriginator = parser.getAttributeValue("", "originator");
            omicronMessageStatus.mAckType = parser.getAttributeValue("", "ackType");
            omicronMessageStatus.mTarget = parser.getAttributeValue("", "target");

            String currentDateStr = parser.getAttributeValue("", "serverCurrentDate");
            String receivingDateStr = parser.getAttributeValue("", "serverReceivingDate");
            // Captured once, so both invalid dates fall back to the same local time.
            long now = System.currentTimeMillis();

            // A missing attribute keeps the date at 0. A non-numeric value is replaced with the
            // local current time and logged, and parsing continues with the receiving date.
            if (currentDateStr != null) {
                try {
                    omicronMessageStatus.setServerCurrentDate(Long.parseLong(currentDateStr));
                } catch (NumberFormatException e) {
                    omicronMessageStatus.setServerCurrentDate(now);
                    OLog.e(TAG, "Server current date for content is not valid!");
                }
            }

            if (receivingDateStr != null) {
                try {
                    omicronMessageStatus.setServerReceivingDate(Long.parseLong(receivingDateStr));
                } catch (NumberFormatException e) {
                    omicronMessageStatus.setServerReceivingDate(now);
                    OLog.e(TAG, "Server receiving date for content is not valid!");
                }
            }
            return omicronMessageStatus;
        }

    }
}
