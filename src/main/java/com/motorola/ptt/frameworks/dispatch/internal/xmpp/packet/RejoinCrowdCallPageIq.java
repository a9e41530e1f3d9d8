/*
 * Parses a rejoin page into a CrowdCallPageIq subclass that also keeps the track id, which
 * getTrackId returns in place of the parent's. The Provider checks the namespace, sets the rejoin
 * flag and copies the attributes. It then Base64-decodes the encryption key and turns the version
 * into an int.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * A crowd call page that asks to rejoin a call ("cc-page-rejoin"). It carries the attributes of
 * "cc-page2" and is handled as a CrowdCallPageIq whose isRejoin() is true.
 */
public class RejoinCrowdCallPageIq extends CrowdCallPageIq {

    public static final String ELEMENT_NAME = "cc-page-rejoin";

    private String mTrackId;

    @Override
    public String getTrackId() {
        return mTrackId;
    }

    public static class Provider implements IQProvider {

        /**
         * A missing or non-numeric ver gives -1, as for "cc-page2".
         */
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Any other namespace throws, and the exception leaves PacketParserUtils.parseIQ
            // uncaught, so the whole iq fails to parse.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            RejoinCrowdCallPageIq page = new RejoinCrowdCallPageIq();
            page.setRejoin(true);
            page.sid = parser.getAttributeValue("", "sid");
            page.rid = parser.getAttributeValue("", "rid");
            page.originator = StringUtils.parseBareAddress(parser.getAttributeValue("", "orig"));
            page.omicronRelayServer = parser.getAttributeValue("", "relay");
            page.setCrowdAddress(parser.getAttributeValue("", "crowd-id"));
            page.mTrackId = parser.getAttributeValue("", "trackId");
            String encryptionKey = parser.getAttributeValue("", "encryption-key");
            // An absent or empty key leaves the key null rather than an empty array; malformed
            // Base64 throws IllegalArgumentException.
            page.setEncryptionKey(TextUtils.isEmpty(encryptionKey) ? null
                    : Base64.decode(encryptionKey, Base64.DEFAULT));
            try {
                // Integer.parseInt(null) also throws NumberFormatException, which is how a missing
                // ver reaches the catch; ver="12" gives 12, while "1.5" gives -1.
                page.setCrowdVersion(Integer.parseInt(parser.getAttributeValue("", "ver")));
            } catch (NumberFormatException e) {
                page.setCrowdVersion(-1);
            }
            return page;
        }
    }
}
