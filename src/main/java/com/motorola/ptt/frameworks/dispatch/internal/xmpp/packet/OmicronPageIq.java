/*
 * Holds the fields every call page shares as public fields set by the concrete providers;
 * subclasses still write their own child element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * An incoming call page: its session id, call id (rid, a decimal long), the caller's bare JID and
 * the relay the caller's audio goes through.
 */
public abstract class OmicronPageIq extends IQ {

    public String sid;
    public String rid;
    public String originator;
    public String omicronRelayServer;
}
