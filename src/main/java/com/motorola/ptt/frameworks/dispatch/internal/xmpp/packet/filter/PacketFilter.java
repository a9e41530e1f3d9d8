/*
 * One predicate: accept returns true for each packet the listener should get.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Decides which packets a listener gets.
 */
public interface PacketFilter {

    boolean accept(Packet packet);
}
