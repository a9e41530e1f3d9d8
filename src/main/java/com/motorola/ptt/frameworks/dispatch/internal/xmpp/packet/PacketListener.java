/*
 * Callback contract: processPacket is called once for each packet handed on.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Receives the packets that PacketManager hands on.
 */
public interface PacketListener {

    void processPacket(Packet packet);
}
