/*
 * Matches on Packet.getPacketToken alone, comparing it with the token given at construction.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Accepts the packets that carry one request's token, i.e. its answer or its timeout.
 */
public class PacketTokenFilter implements PacketFilter {

    private final int mPacketToken;

    public PacketTokenFilter(int packetToken) {
        mPacketToken = packetToken;
    }

    @Override
    public boolean accept(Packet packet) {
        // Built with -1, this filter would also match every untracked packet, since -1 is the
        // default token.
        return packet.getPacketToken() == mPacketToken;
    }
}
