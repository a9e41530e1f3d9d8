/*
 * Carries missed-call data as a message extension under MissedCallReceivedIq's element name and
 * namespace, so both kinds of packet share one wire format. The nested Provider reads the data and
 * date attributes, and toXML writes them back with the data escaped.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Missed calls pushed in a message: the same JSON data and server date as MissedCallReceivedIq.
 */
public class MissedCallPacketExtension implements PacketExtension {

    private String mData;
    /**
     * Parsed from a decimal string; written back as a plain number.
     */
    private long mServerCurrentDate;

    public String getData() {
        return mData;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    @Override
    public String getElementName() {
        return MissedCallReceivedIq.ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return MissedCallReceivedIq.NAMESPACE;
    }

    @Override
    public String toXML() {
        // The data is escaped because it is free text placed inside a single-quoted attribute; the
        // date needs no escaping, being a number, 0 when unset.
        return "<" + getElementName() + " xmlns='" + getNamespace() + "' data='"
                + StringUtils.escapeForXML(mData) + "' serverCurrentDate='" + mServerCurrentDate
                + "' />";
    }

    public static class Provider implements PacketExtensionProvider {

        /**
         * A missing server date gives 0.
         */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // A wrong namespace throws IllegalArgumentException here, where the omic1 providers
            // throw a plain Exception.
            if (!parser.getNamespace().equals(MissedCallReceivedIq.NAMESPACE)) {
                throw new IllegalArgumentException("Not a missed call packet");
            }
            MissedCallPacketExtension extension = new MissedCallPacketExtension();
            extension.mData = parser.getAttributeValue("", "data");
            String serverCurrentDate = parser.getAttributeValue("", "serverCurrentDate");
            // An empty string is treated like a missing one and leaves 0; any other non-numeric
            // text throws NumberFormatException.
            if (serverCurrentDate != null && !serverCurrentDate.isEmpty()) {
                extension.mServerCurrentDate = Long.parseLong(serverCurrentDate);
            }
            return extension;
        }
    }
}
