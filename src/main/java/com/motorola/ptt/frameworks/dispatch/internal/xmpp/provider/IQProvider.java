/*
 * The contract for the parsers that ProviderManager holds for each IQ child element name and
 * namespace.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the child element of an IQ. It is called with the parser on the child's start tag.
 */
public interface IQProvider {

    /**
     * Any exception the parser throws reaches its caller.
     */
    IQ parseIQ(XmlPullParser parser) throws Exception;
}
