/*
 * Turns one XML string at a time into a Packet and hands it to each receive listener held by the
 * PacketManager singleton. The constructor creates a single namespace-aware pull parser that every
 * parsePacket call reuses by resetting its input, so each call discards the previous document.
 * parsePacket checks for the document start, reads the root tag, and passes message and iq roots
 * to PacketParserUtils. processPacket then walks getPacketListeners, where each wrapper applies
 * its own filter.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.PacketParserUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class PacketReader {

    private static final String TAG = "PacketReader";

    private static final String NAME_MESSAGE = "message"; //$NON-NLS-1$
    private static final String NAME_IQ = "iq"; //$NON-NLS-1$

    private XmlPullParser mParser;

    /**
     * The owner argument is not stored; processPacket reaches the listeners through
     * PacketManager.getInstance() instead.
     */
    public PacketReader(final PacketManager pOwner) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        mParser = factory.newPullParser();
    }

    public void close() {
        try {
            // Passing null detaches the parser from the last StringReader; errors here are only
            // printed.
            mParser.setInput(null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a packet was dispatched or the root tag was not recognised, and false on a
     * parse failure or a null IQ. The token tags IQ and timeout packets so a caller can match a
     * reply to its request; PacketManager's one-argument overload passes -1.
     */
    public boolean parsePacket(final String pXmlPacket, final int pPacketToken) {

        // An empty packet is delivered to listeners as a timeout IQ
        if (TextUtils.isEmpty(pXmlPacket)) {
            OLog.e(TAG, "Empty packet (response timeout?)");
            // A null or empty string still produces a timeout IQ carrying the caller's token, so
            // listeners waiting on that token get an answer.
            Packet kPacket = IQ.createTimeout();
            kPacket.setPacketToken(pPacketToken);
            processPacket(kPacket);
            return true;
        }

        int eventType;
        try {
            mParser.setInput(new StringReader(pXmlPacket));

            eventType = mParser.getEventType();
            if (eventType != XmlPullParser.START_DOCUMENT) {
                OLog.e(TAG, "Unable to parse packet (START_DOCUMENT not found)");
                return false;
            }
            // Advances past START_DOCUMENT to the next event, which must be the root start tag for
            // the packet to be dispatched.
            eventType = mParser.next();
        } catch (final XmlPullParserException e) {
            OLog.e(TAG, "Unable to parse packet", e);
            return false;
        } catch (final IOException e) {
            OLog.e(TAG, "Unable to parse packet", e);
            return false;
        }

        try {
            if (eventType == XmlPullParser.START_TAG) {
                // Message packets are dispatched without setting the token; only the iq branch
                // stamps it.
                if (mParser.getName().equals(NAME_MESSAGE)) {
                    final Packet packet = PacketParserUtils.parseMessage(mParser);
                    processPacket(packet);
                } else if (mParser.getName().equals(NAME_IQ)) {
                    final Packet packet = PacketParserUtils.parseIQ(mParser);
                    if (packet == null) {
                        return false;
                    }
                    packet.setPacketToken(pPacketToken);
                    processPacket(packet);
                } else {
                    OLog.e(TAG, "Unexpected start-tag encountered");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                OLog.e(TAG, "Unexpected end-tag encountered");
                return false;
            } else {
                OLog.e(TAG, "Unable to parse packet");
                return false;
            }
            return true;
        } catch (final Exception e) {
            OLog.e(TAG, "Unable to parse packet", e);
            return false;
        }

    }

    private void processPacket(Packet pPacket) {
        if (pPacket == null) {
            OLog.w(TAG, "null packet");
            return;
        }

        PacketManager sLocalRef = PacketManager.getInstance();
        Iterator<PacketManager.ListenerWrapper> it = sLocalRef.getPacketListeners().values().iterator();
        while (it.hasNext()) {
            PacketManager.ListenerWrapper wrapper = it.next();
            wrapper.notifyListener(pPacket);
        }
    }
}
