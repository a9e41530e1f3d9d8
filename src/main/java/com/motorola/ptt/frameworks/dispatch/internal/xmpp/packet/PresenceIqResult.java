/*
 * RESULT-type IQ whose presence-result child element carries one long attribute, the response
 * date. getChildElementXML writes it, and the nested Provider reads it back from a parser
 * positioned on that element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class PresenceIqResult extends IQ {
    private static final String TAG = "PresenceIqResult";

    public static final String ELEMENT_NAME = "presence-result"; //$NON-NLS-1$
    public static final String NAMESPACE = "omic1"; //$NON-NLS-1$

    /**
     * Stays 0 unless it is set or parsed, so an empty result serializes as
     * presenceResponseDate='0'.
     */
    private long mPresenceResponseDate;

    public PresenceIqResult() {
        setType(IQ.Type.RESULT);
    }

    public void setPresenceResponseDate(long pRspDate) {
        mPresenceResponseDate = pRspDate;
    }

    @Override
    public String getChildElementXML() {
        return "<presence-result xmlns='omic1' presenceResponseDate='" + mPresenceResponseDate + "'></presence-result>";
    }

    @Override
    public String toString() {
        return "PresenceIqResult [mPresenceResponseDate=" + mPresenceResponseDate + "]";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser pParser) throws Exception {
            // Sanity check on namespace
            if (!pParser.getNamespace().equals(NAMESPACE)) {
                throw new IllegalArgumentException("Not an omicron packet");
            }

            PresenceIqResult iq = new PresenceIqResult();

            // A missing attribute leaves the date at 0; the empty namespace argument matches the
            // unprefixed attribute.
            String val = pParser.getAttributeValue("", "presenceResponseDate");
            if (val != null) {
                try {
                    iq.mPresenceResponseDate = Long.parseLong(val);
                } catch (NumberFormatException e) {
                    // A malformed value such as 'x12' falls back to the current time in
                    // milliseconds instead of failing.
                    iq.mPresenceResponseDate = System.currentTimeMillis();
                    OLog.e(TAG, "Presence response date for message is not valid!");
                }
            }

            return iq;
        }

    }
}
