/*
 * The contract for the extension parsers that ProviderManager holds for each element name and
 * namespace.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses one extension element. It is called with the parser on the element's start tag.
 */
public interface PacketExtensionProvider {

    /**
     * It may throw any exception, which reaches whoever started the parse.
     */
    PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
