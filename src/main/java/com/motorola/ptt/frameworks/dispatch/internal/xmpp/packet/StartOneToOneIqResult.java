/*
 * Parses and writes the private call answer. The Provider rejects other namespaces, keeps sid, rid
 * and trackId as text, reads fd and p2p-allowed as booleans and Base64-decodes the key.
 * getChildElementXML writes the same attributes back under StartOneToOneIq's element name,
 * re-encoding the key without line breaks.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server's answer to a StartOneToOneIq: the call's session id, call id and track id, whether
 * it is full duplex, whether peer-to-peer audio is allowed, and the encryption key if any.
 */
public class StartOneToOneIqResult extends IQ {

    private String mSid;
    private String mRid;
    private String mTrackId;
    /**
     * Both flags come from Boolean.parseBoolean, so each is false when its attribute is absent.
     */
    private boolean mFullDuplex;
    private boolean mP2pAllowed;
    private byte[] mEncryptionKey;

    public String getSid() {
        return mSid;
    }

    public String getRid() {
        return mRid;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public boolean getFD() {
        return mFullDuplex;
    }

    public boolean isP2pAllowed() {
        return mP2pAllowed;
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    @Override
    public String getChildElementXML() {
        // A null key becomes an empty attribute, which the Provider turns back into null when the
        // XML is read again.
        String encryptionKey = mEncryptionKey == null ? ""
                : Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP);
        return "<" + StartOneToOneIq.ELEMENT_NAME + " xmlns='omic1' sid='" + mSid + "' rid='"
                + mRid + "' trackId='" + mTrackId + "' fd='" + mFullDuplex + "' p2p-allowed='"
                + mP2pAllowed + "' encryption-key='" + encryptionKey + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            StartOneToOneIqResult result = new StartOneToOneIqResult();
            result.mSid = parser.getAttributeValue("", "sid");
            result.mRid = parser.getAttributeValue("", "rid");
            result.mTrackId = parser.getAttributeValue("", "trackId");
            // parseBoolean gives true only for "true" in any letter case; "1", "yes" or a missing
            // attribute give false.
            result.mFullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            result.mP2pAllowed = Boolean.parseBoolean(parser.getAttributeValue("", "p2p-allowed"));
            String encryptionKey = parser.getAttributeValue("", "encryption-key");
            // An empty or missing key gives null; malformed Base64 throws IllegalArgumentException
            // out of parseIQ.
            result.mEncryptionKey = TextUtils.isEmpty(encryptionKey) ? null
                    : Base64.decode(encryptionKey, Base64.DEFAULT);
            return result;
        }
    }
}
