/*
 * Tests membership with Class.isInstance, so a filter for IQ also accepts every IQ subclass, and a
 * null packet is refused.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Accepts the packets of one class or its subclasses.
 */
public class PacketTypeFilter implements PacketFilter {

    private final Class<? extends Packet> mPacketType;

    public PacketTypeFilter(Class<? extends Packet> packetType) {
        mPacketType = packetType;
    }

    @Override
    public boolean accept(Packet packet) {
        return mPacketType.isInstance(packet);
    }
}
