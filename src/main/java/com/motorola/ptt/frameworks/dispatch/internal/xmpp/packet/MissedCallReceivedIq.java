/*
 * Models an inbound set-type IQ carrying missed-call data, built only through the nested Provider.
 * The Provider checks the current element's namespace, copies the data attribute and turns the
 * optional serverCurrentDate attribute into a number. Replies are built separately from an
 * instance by MissedCallResultIq, which reuses its packet ID and addresses.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class MissedCallReceivedIq extends IQ {
    public static final String ELEMENT_NAME = "missed-calls";
    public static final String NAMESPACE = "missedcallhandler";

    private String mData;
    /**
     * Boxed, but the Provider always assigns it, using 0 when the attribute is absent or empty.
     */
    private Long   mServerCurrentDate;

    public MissedCallReceivedIq() {
        setType(IQ.Type.SET);
    }

    /**
     * @return the mData
     */
    public String getData() {
        return mData;
    }

    public long getServerCurrentDate() {
        // Unboxes the stored Long into the primitive return value.
        return mServerCurrentDate;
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
        // Does our RESULTS need child elements?
        return null;
    }

    @Override
    public String toString() {
        return "MissedCallReceivedIq [mData=" + mData + "]";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // The parser must be positioned on the IQ's child element; any namespace other than
            // missedcallhandler is rejected before any attribute is read.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new IllegalArgumentException("Not an omicron Message packet");
            }

            MissedCallReceivedIq normalizingEventIq = new MissedCallReceivedIq();
            normalizingEventIq.setData(parser.getAttributeValue("", "data"));

            final String serverCurrentDate = parser.getAttributeValue("", "serverCurrentDate");
            // Example: serverCurrentDate="1500" gives 1500L, and a missing or empty attribute
            // gives 0L; non-numeric text lets NumberFormatException escape from parseIQ.
            if (serverCurrentDate != null && !serverCurrentDate.isEmpty()) {
                normalizingEventIq.mServerCurrentDate = Long.parseLong(serverCurrentDate);
            } else {
                normalizingEventIq.mServerCurrentDate = 0L;
            }

            return normalizingEventIq;
        }
    }

}
