/*
 * Models an incoming private call page and writes it back under the element name it arrived with.
 * The nested Provider reads the shared page fields, the track id, the duplex and p2p flags and a
 * Base64 encryption key; getChildElementXML writes every field back, encoding the key again. The
 * pending and accepted flags are local state set by callers while a page waits for the user, and
 * never appear in the XML.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Private call page ("pc-page", or "pc-page-omg"), half or full duplex. The element name is kept
 * in name, since the answer is written under the same name. A full-duplex page can wait as
 * pending until the user accepts it.
 */
public class OneToOnePageIq extends OmicronPageIq {

    public boolean fullDuplex;
    public String name;
    private String mTrackId;
    private boolean mP2pAllowed;
    /**
     * Raw key bytes; null when the page carried no key.
     */
    private byte[] mEncryptionKey;
    private boolean mPending;
    private boolean mAccepted;

    public String getTrackId() {
        return mTrackId;
    }

    public boolean isP2pAllowed() {
        return mP2pAllowed;
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    public boolean isPending() {
        return mPending;
    }

    public void setPending(boolean pending) {
        mPending = pending;
    }

    public boolean wasAccepted() {
        return mAccepted;
    }

    public void setAccepted(boolean accepted) {
        mAccepted = accepted;
    }

    @Override
    public String getChildElementXML() {
        // NO_WRAP keeps the Base64 text on one line inside the attribute; a null key becomes an
        // empty attribute, which the provider reads back as null.
        String encryptionKey = mEncryptionKey == null ? ""
                : Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP);
        // rid is copied as text; nothing here parses it as a number.
        return "<" + name + " xmlns='omic1' sid='" + sid + "' rid='" + rid + "' relay='"
                + omicronRelayServer + "' orig='" + originator + "' trackId='" + mTrackId
                + "' fd='" + fullDuplex + "' p2p-allowed='" + mP2pAllowed
                + "' encryption-key='" + encryptionKey + "' />";
    }

    public static class Provider implements IQProvider {

        /**
         * Flags that are absent read as false; an absent or empty key gives none.
         */
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OneToOnePageIq page = new OneToOnePageIq();
            page.name = parser.getName();
            page.sid = parser.getAttributeValue("", "sid");
            page.rid = parser.getAttributeValue("", "rid");
            // orig passes through parseBareAddress before it is stored as originator.
            page.originator = StringUtils.parseBareAddress(parser.getAttributeValue("", "orig"));
            page.omicronRelayServer = parser.getAttributeValue("", "relay");
            page.mTrackId = parser.getAttributeValue("", "trackId");
            // parseBoolean ignores case, so fd='TRUE' also means full duplex, and a missing fd
            // means half duplex.
            page.fullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            page.mP2pAllowed = Boolean.parseBoolean(parser.getAttributeValue("", "p2p-allowed"));
            String encryptionKey = parser.getAttributeValue("", "encryption-key");
            // Base64.decode throws IllegalArgumentException on malformed text, which fails the
            // whole parse.
            page.mEncryptionKey = TextUtils.isEmpty(encryptionKey) ? null
                    : Base64.decode(encryptionKey, Base64.DEFAULT);
            return page;
        }
    }
}
