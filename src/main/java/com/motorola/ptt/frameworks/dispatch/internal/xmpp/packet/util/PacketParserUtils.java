/*
 * Reads message, iq and error stanzas from an XmlPullParser into Message, IQ and XMPPError
 * objects. Each loop records the start tag's depth and handles only direct children, at depth + 1.
 * Each child goes to a provider from ProviderManager or is skipped whole, so nested elements never
 * reach the loop. parseIQ also answers unknown get and set requests itself through
 * PacketManager.sendRaw, so calling it can send data. An END_DOCUMENT before the closing tag
 * throws IllegalStateException.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Turns stanzas into packets, with the parsers registered in ProviderManager. Each method starts
 * with the parser on the stanza's start tag and returns with it on the matching end tag.
 */
public final class PacketParserUtils {

    private PacketParserUtils() {
    }

    /**
     * Extensions without a registered parser are skipped, so a message may come back with none.
     */
    public static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        // Attributes are read while the parser is still on the start tag; next() moves it off. A
        // missing attribute gives null.
        message.setPacketID(parser.getAttributeValue("", "id"));
        message.setTo(parser.getAttributeValue("", "to"));
        message.setFrom(parser.getAttributeValue("", "from"));
        // The loop ends on the end tag at this same depth: with message at depth 2, children are
        // at 3, and anything at 4 is left to the child parsers.
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // Each handler returns on its child's end tag, so the next call to next() moves past
            // the child.
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                // The error child is recognised by name alone, in any namespace.
                if ("error".equals(parser.getName())) {
                    message.setError(parseError(parser));
                } else {
                    PacketExtension extension = parsePacketExtension(parser.getName(),
                            parser.getNamespace(), parser);
                    if (extension != null) {
                        message.addExtension(extension);
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new IllegalStateException("Unexpected end of message");
            }
            // Text and whitespace between children also arrive here and are ignored.
            eventType = parser.next();
        }
        return message;
    }

    /**
     * The first child with a registered parser gives the IQ's class. A result or error whose child
     * has no parser gives a plain IQ; a get or set that no parser knows is answered with
     * feature-not-implemented, as XMPP requires, and gives null.
     */
    public static IQ parseIQ(XmlPullParser parser) throws Exception {
        String id = parser.getAttributeValue("", "id");
        String to = parser.getAttributeValue("", "to");
        String from = parser.getAttributeValue("", "from");
        IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
        IQ iq = null;
        XMPPError error = null;
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                // The provider is looked up first, but a child named error is always parsed as an
                // error, even if a provider exists for it.
                IQProvider provider = ProviderManager.getInstance().getIQProvider(
                        parser.getName(), parser.getNamespace());
                if ("error".equals(parser.getName())) {
                    error = parseError(parser);
                } else if (iq == null && provider != null) {
                    iq = provider.parseIQ(parser);
                } else {
                    // Unknown children are skipped whole, so nothing inside them is taken for a
                    // direct child.
                    skipElement(parser);
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new IllegalStateException("Unexpected end of iq");
            }
            eventType = parser.next();
        }

        // No child had a provider, or the iq had no child at all.
        if (iq == null) {
            if (type == IQ.Type.GET || type == IQ.Type.SET) {
                // The reply reuses the request's id and swaps to and from, so the sender can match
                // it to its request.
                IQ reply = new IQ.EmptyIQ();
                reply.setType(IQ.Type.ERROR);
                reply.setPacketID(id);
                reply.setTo(from);
                reply.setFrom(to);
                reply.setError(new XMPPError("cancel",
                        XMPPError.Condition.feature_not_implemented.toString(), null));
                // Sent directly from the parser; returning null means no packet is produced for
                // the unknown request.
                PacketManager.getInstance().sendRaw(reply.toXML());
                return null;
            }
            iq = new IQ.EmptyIQ();
        }
        // The stanza's attributes are set after the provider has run, so they override anything
        // the provider set on them.
        iq.setPacketID(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        iq.setError(error);
        return iq;
    }

    /**
     * The condition is the child in the stanzas namespace; other children are read as
     * application-specific extensions.
     */
    public static XMPPError parseError(XmlPullParser parser) throws Exception {
        // A missing type stays null, and XMPPError then writes no type attribute.
        String type = parser.getAttributeValue("", "type");
        String condition = null;
        List<PacketExtension> extensions = new ArrayList<PacketExtension>();
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                // Any child in the stanzas namespace other than text counts as the condition; if
                // there are several, the last one wins.
                if (XMPPError.NAMESPACE.equals(parser.getNamespace())) {
                    if (!"text".equals(parser.getName())) {
                        condition = parser.getName();
                    }
                    // Only the condition's name is kept; its content, and a text child's wording,
                    // are skipped.
                    skipElement(parser);
                } else {
                    // Children in other namespaces become extensions when a provider knows them;
                    // otherwise they are skipped.
                    PacketExtension extension = parsePacketExtension(parser.getName(),
                            parser.getNamespace(), parser);
                    if (extension != null) {
                        extensions.add(extension);
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new IllegalStateException("Unexpected end of error");
            }
            eventType = parser.next();
        }
        // condition is null when no defined-condition child was found.
        return new XMPPError(type, condition, extensions);
    }

    /**
     * Null, with the element skipped, when no parser is registered for it.
     */
    public static PacketExtension parsePacketExtension(String elementName, String namespace,
            XmlPullParser parser) throws Exception {
        // Looked up by element name and namespace together.
        PacketExtensionProvider provider = ProviderManager.getInstance()
                .getExtensionProvider(elementName, namespace);
        if (provider == null) {
            skipElement(parser);
            return null;
        }
        // The depth of the extension's start tag, recorded before the provider moves the parser.
        int depth = parser.getDepth();
        // A provider may read only attributes, read to the end tag, or stop anywhere inside the
        // element.
        PacketExtension extension = provider.parseExtension(parser);
        // Most parsers only read attributes and leave the parser on the start tag.
        while (parser.getDepth() > depth
                || (parser.getEventType() != XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // Deeper than depth means the parser is still inside the element; the same depth
            // without END_TAG means it is still on the start tag. A provider that already stopped
            // on the end tag is left where it is.
            parser.next();
        }
        return extension;
    }

    /**
     * Starts on a start tag and returns on its matching end tag, discarding everything in between;
     * from <a> in <a><b/>x</a> it ends on </a>.
     */
    private static void skipElement(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        // At END_TAG, getDepth equals the start tag's depth, which is how the matching end tag is
        // recognised.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                // Checked on every step, so a truncated stream ends in an exception instead of
                // running past the document's end.
                throw new IllegalStateException("Unexpected end of element");
            }
        }
    }
}
