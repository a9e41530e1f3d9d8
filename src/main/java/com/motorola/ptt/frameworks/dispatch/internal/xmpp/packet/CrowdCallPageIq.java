/*
 * Carries a crowd call page in the omic1 namespace: session and relay details inherited from
 * OmicronPageIq, plus crowd address, crowd version, track id and an optional binary encryption
 * key. The Provider decodes the key from Base64 and getChildElementXML encodes it again; in both
 * directions an empty attribute stands for no key. isRejoin is a local flag only, neither read
 * from nor written to XML.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class CrowdCallPageIq extends OmicronPageIq {

    public static final String ELEMENT_NAME = "cc-page2";

    private String mCrowdAddress;
    private int mCrowdVersion;
    private boolean isRejoin;
    /**
     * Raw key bytes, with null meaning no key. The array is stored and returned by reference, so
     * changing it after setEncryptionKey changes what is serialized.
     */
    private byte[] mEncryptionKey;
    private String mTrackId;

    @Override
    public String getChildElementXML() {
        // NO_WRAP keeps the Base64 text free of line breaks so it fits in a single attribute
        // value. A null key becomes encryption-key=''.
        String encryptionKey = "";
        if (mEncryptionKey != null) {
            encryptionKey = Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP);
        }
        // A null string field is written as 'null'. mCrowdVersion is -1 when the parsed ver was
        // missing or invalid.
        String childElementXML = "<" + ELEMENT_NAME + " xmlns='" + "omic1" + "'" + " sid='" + sid + "'" + " rid='" + rid + "'"
                + " relay='" + omicronRelayServer + "'" + " orig='" + originator + "'" + " crowd-id='" + mCrowdAddress + "'" + " ver='" + mCrowdVersion + "'" +
                " trackId='" + mTrackId + "'" +
                " encryption-key='" + encryptionKey + "'" + " />";
        return childElementXML;
    }

    public boolean isRejoin() {
        return isRejoin;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void setRejoin(boolean isRejoin) {
        this.isRejoin = isRejoin;
    }

    public String getCrowdAddress() {
        return mCrowdAddress;
    }

    public void setCrowdAddress(String crowdAddress) {
        this.mCrowdAddress = crowdAddress;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public void setCrowdVersion(int crowdVersion) {
        this.mCrowdVersion = crowdVersion;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCallPageIq callPage = new CrowdCallPageIq();
            // New pages start as not rejoining; setRejoin changes this after parsing.
            callPage.isRejoin = false;
            callPage.sid = parser.getAttributeValue("", "sid");
            callPage.rid = parser.getAttributeValue("", "rid");
            callPage.originator = StringUtils.parseBareAddress(parser.getAttributeValue("",
                    "orig"));
            callPage.omicronRelayServer = parser.getAttributeValue("", "relay");
            callPage.mCrowdAddress = parser.getAttributeValue("", "crowd-id");
            callPage.mTrackId = parser.getAttributeValue("", "trackId");
            String encryptionKeyEncoded = parser.getAttributeValue("", "encryption-key");
            // A missing or empty attribute gives a null key, matching the empty attribute that
            // getChildElementXML writes for null.
            callPage.mEncryptionKey = TextUtils.isEmpty(encryptionKeyEncoded) ? null :
                    Base64.decode(encryptionKeyEncoded, Base64.DEFAULT);

            // Integer.parseInt throws NumberFormatException for null as well, so a missing ver and
            // a non-numeric one such as 'x' both give -1.
            try {
                callPage.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "ver"));
            } catch (NumberFormatException e) {
                callPage.mCrowdVersion = -1;
            }

            boolean done = false;
            while (!done) {
                // Skips nested content until the closing cc-page2 tag, so the parser stops at the
                // end of this element.
                int eventType = parser.next();

                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return callPage;
        }
    }

    public void setEncryptionKey(byte[] diffieHellmanPublicKey) {
        mEncryptionKey = diffieHellmanPublicKey;
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }
}
