/*
 * Combines filters with a logical and, asking them in the order given.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Accepts a packet only when every one of its filters does.
 */
public class AndFilter implements PacketFilter {

    private final PacketFilter[] mFilters;

    public AndFilter(PacketFilter... filters) {
        mFilters = filters;
    }

    @Override
    public boolean accept(Packet packet) {
        // Stops at the first refusal, so later filters are not asked; with no filters every packet
        // is accepted.
        for (PacketFilter filter : mFilters) {
            if (!filter.accept(packet)) {
                return false;
            }
        }
        return true;
    }
}
