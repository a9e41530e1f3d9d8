/*
 * Each implementation names its element and namespace and writes itself as XML inside the
 * enclosing stanza.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * A child element of a stanza that is parsed into its own class.
 */
public interface PacketExtension {

    String getElementName();

    String getNamespace();

    String toXML();
}
