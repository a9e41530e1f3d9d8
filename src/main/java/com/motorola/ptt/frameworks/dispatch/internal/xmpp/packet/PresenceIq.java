/*
 * Presence IQ of type SET whose presence child element carries a request date and a last logout
 * time as long attributes. getChildElementXML writes both values, and the nested Provider rebuilds
 * an instance from a parser positioned on that element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class PresenceIq extends IQ {
    private static final String TAG = "PresenceIq";

    public static final String ELEMENT_NAME = "presence"; //$NON-NLS-1$
    public static final String NAMESPACE = "omic1"; //$NON-NLS-1$

    private long mPresenceRequestDate;
    /**
     * -1 marks that there is no logout time, both when the IQ is built locally and when the
     * attribute is absent from parsed XML.
     */
    private long mLastLogoutTime = -1;

    public PresenceIq() {
        setType(IQ.Type.SET);
    }

    public void setPresenceRequestDate(long pReqDate) {
        mPresenceRequestDate = pReqDate;
    }

    public long getLastLogoutTime() {
        return mLastLogoutTime;
    }

    @Override
    public String getChildElementXML() {
        // An unset request date is written as 0, for example presenceRequestDate='0'
        // lastLogoutTime='-1'.
        return "<presence xmlns='omic1' presenceRequestDate='" + mPresenceRequestDate
                + "' lastLogoutTime='" + mLastLogoutTime + "'></presence>";
    }

    @Override
    public String toString() {
        return "PresenceIq [mRequestDate=" + mPresenceRequestDate
                + ", mLastLogoutTime=" + mLastLogoutTime + "]";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser pParser) throws Exception {
            // Sanity check on namespace
            if (!pParser.getNamespace().equals(NAMESPACE)) {
                throw new IllegalArgumentException("Not an omicron packet");
            }

            PresenceIq iq = new PresenceIq();

            String val = pParser.getAttributeValue("", "presenceRequestDate");
            if (val != null) {
                try {
                    iq.mPresenceRequestDate = Long.parseLong(val);
                } catch (NumberFormatException e) {
                    // A non-numeric request date, such as 'abc', is replaced by the current time
                    // in milliseconds instead of failing the parse.
                    iq.mPresenceRequestDate = System.currentTimeMillis();
                    OLog.e(TAG, "Presence request date for message is not valid!");
                }
            }

            val = pParser.getAttributeValue("", "lastLogoutTime");
            if (val != null) {
                // Unlike the request date, a non-numeric value here throws NumberFormatException
                // out of parseIQ.
                iq.mLastLogoutTime = Long.parseLong(val);
            }

            return iq;
        }

    }
}
