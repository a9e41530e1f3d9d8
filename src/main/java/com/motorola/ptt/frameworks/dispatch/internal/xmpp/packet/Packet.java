/*
 * Holds what every stanza shares, plus two helpers that subclasses call from toXML:
 * appendAttributes writes id, to and from, and appendExtensionsAndError writes the extensions and
 * then the error. An id is made only when first asked for, from a prefix fixed at class load and a
 * shared counter. A packet read from the wire keeps the id the parser set. Extensions live in a
 * copy-on-write list, so a loop over them sees a fixed snapshot even if another thread adds one
 * meanwhile.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every stanza read or written: addressing, the packet id, the token that ties an answer
 * to the request that asked for it (-1 when untracked), an optional error and the extensions.
 */
public abstract class Packet {

    /**
     * Chosen once per class load, so ids run prefix0, prefix1 and so on, and differ from run to
     * run even though the counter restarts at 0.
     */
    private static final String ID_PREFIX = StringUtils.randomString(5) + "-";
    private static long sNextId = 0;

    private String mPacketID;
    private String mTo;
    private String mFrom;
    /**
     * -1 means no answer is tracked; PacketTokenFilter compares against this value.
     */
    private int mPacketToken = -1;
    private XMPPError mError;
    /**
     * Each add copies the list, which lets getExtension and the appenders iterate while another
     * thread adds.
     */
    private final List<PacketExtension> mExtensions = new CopyOnWriteArrayList<PacketExtension>();

    /**
     * Set on the packet PacketReader delivers when a tracked request got no answer.
     */
    public boolean timedOut;

    /**
     * Synchronized because sNextId is shared by all packets and ++ is not atomic; two threads
     * could otherwise get the same id.
     */
    private static synchronized String nextID() {
        return ID_PREFIX + (sNextId++);
    }

    /**
     * A packet built locally gets a fresh id the first time it is asked for one.
     */
    public String getPacketID() {
        // Once made, the id is kept, so repeated toXML calls write the same id.
        if (mPacketID == null) {
            mPacketID = nextID();
        }
        return mPacketID;
    }

    public void setPacketID(String packetID) {
        mPacketID = packetID;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public int getPacketToken() {
        return mPacketToken;
    }

    public void setPacketToken(int packetToken) {
        mPacketToken = packetToken;
    }

    public XMPPError getError() {
        return mError;
    }

    public void setError(XMPPError error) {
        mError = error;
    }

    public Collection<PacketExtension> getExtensions() {
        // A read-only view of the live list: later adds show through it, but callers cannot change
        // it.
        return Collections.unmodifiableList(mExtensions);
    }

    /**
     * Returns the first extension in the given namespace, or null.
     */
    public PacketExtension getExtension(String namespace) {
        // Matches on namespace only, so of two extensions in one namespace the one added first is
        // returned.
        for (PacketExtension extension : mExtensions) {
            if (namespace.equals(extension.getNamespace())) {
                return extension;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        mExtensions.add(extension);
    }

    public abstract String toXML();

    /**
     * Writes the id, to and from attributes, each with a leading space.
     */
    protected void appendAttributes(StringBuilder buf) {
        // Calls getPacketID rather than reading the field, so a local packet gets its id here if
        // it had none.
        buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append('"');
        if (mTo != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(mTo)).append('"');
        }
        if (mFrom != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(mFrom)).append('"');
        }
    }

    /**
     * Writes every extension, then the error if there is one.
     */
    protected void appendExtensionsAndError(StringBuilder buf) {
        for (PacketExtension extension : mExtensions) {
            buf.append(extension.toXML());
        }
        if (mError != null) {
            buf.append(mError.toXML());
        }
    }
}
