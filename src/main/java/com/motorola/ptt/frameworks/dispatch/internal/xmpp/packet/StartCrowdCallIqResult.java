/*
 * Parses and writes the crowd call answer. The Provider rejects other namespaces, copies sid, rid
 * and trackId as text and Base64-decodes the key. getChildElementXML writes the same four
 * attributes back under StartCrowdCallIq's element name, re-encoding the key without line breaks.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server's answer to a StartCrowdCallIq: session id, call id, track id and encryption key.
 */
public class StartCrowdCallIqResult extends IQ {

    private String mSid;
    private String mRid;
    private String mTrackId;
    /**
     * Raw key bytes; null when the answer had no key or an empty one.
     */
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

    public byte[] getEncryptionKey() {
        // Returns the field's own array, so a caller that changes it changes this result's key.
        return mEncryptionKey;
    }

    @Override
    public String getChildElementXML() {
        // A null key is written as an empty attribute, which the Provider reads back as null, so
        // writing and re-parsing keeps the key absent.
        String encryptionKey = mEncryptionKey == null ? ""
                : Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP);
        return "<" + StartCrowdCallIq.ELEMENT_NAME + " xmlns='omic1' sid='" + mSid + "' rid='"
                + mRid + "' trackId='" + mTrackId + "' encryption-key='" + encryptionKey + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            StartCrowdCallIqResult result = new StartCrowdCallIqResult();
            result.mSid = parser.getAttributeValue("", "sid");
            result.mRid = parser.getAttributeValue("", "rid");
            result.mTrackId = parser.getAttributeValue("", "trackId");
            String encryptionKey = parser.getAttributeValue("", "encryption-key");
            // Base64.DEFAULT decoding also accepts line breaks; malformed text throws
            // IllegalArgumentException out of parseIQ.
            result.mEncryptionKey = TextUtils.isEmpty(encryptionKey) ? null
                    : Base64.decode(encryptionKey, Base64.DEFAULT);
            return result;
        }
    }
}
