package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.frameworks.logger.OLog;
import com.tuenti.voice.core.VoiceClient;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide singleton. Incoming XML goes through one PacketReader to the receive listeners, and
 * outgoing IQs and raw data go to the configured VoiceClient.
 */
public final class PacketManager {

    private static final String TAG = "PacketManager";

    /**
     * Pairs a listener with its filter. A null filter accepts every packet.
     */
    protected static class ListenerWrapper {

        private final PacketListener packetListener;
        private final PacketFilter packetFilter;

        public ListenerWrapper(PacketListener pPacketListener, PacketFilter pPacketFilter) {
            packetListener = pPacketListener;
            packetFilter = pPacketFilter;
        }

        public void notifyListener(final Packet pPacket) {
            if (packetFilter == null || packetFilter.accept(pPacket)) {
                packetListener.processPacket(pPacket);
            }
        }

    }

    private static PacketManager sInstance;

    private int mCurrentPacketToken = 0;

    private VoiceClient mVoiceClient;

    private PacketReader mReader;

    /**
     * Keyed by listener, so registering the same listener again replaces its filter.
     * ConcurrentHashMap lets listeners be added or removed while another thread iterates, without
     * ConcurrentModificationException.
     */
    protected final Map<PacketListener, ListenerWrapper> recvListeners = new ConcurrentHashMap<PacketListener, ListenerWrapper>();
    protected final Map<PacketListener, ListenerWrapper> sendListeners = new ConcurrentHashMap<PacketListener, ListenerWrapper>();

    /**
     * If the pull parser cannot be created, mReader stays null and every later parsePacket call
     * returns false instead of throwing.
     */
    private PacketManager() {
        try {
            mReader = new PacketReader(this);
        } catch (XmlPullParserException e) {
            mReader = null;
            OLog.e(TAG, "Unable to create new PacketReader", e);
        }
    }

    public void setVoiceClient(VoiceClient pVoiceClient) {
        mVoiceClient = pVoiceClient;
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized PacketManager getInstance() {
        if (sInstance == null) {
            sInstance = new PacketManager();
        }
        return sInstance;
    }

    /**
     * Tokens cycle through 1..Integer.MAX_VALUE-1, so they are never 0 or the -1 used for
     * untracked packets. From 0 the first token is 1. From MAX_VALUE-1 the result is
     * (MAX_VALUE-1)%(MAX_VALUE-1)+1 = 1.
     */
    public int nextPacketToken() {
        // Roll around at the end of the range
        mCurrentPacketToken = mCurrentPacketToken % (Integer.MAX_VALUE - 1) + 1;
        return mCurrentPacketToken;
    }

    /**
     * Token -1 means the packet answers no request made with nextPacketToken.
     */
    public boolean parsePacket(final String pXmlPacket) {
        return parsePacket(pXmlPacket, -1);
    }

    public boolean parsePacket(final String pXmlPacket, final int pPacketToken) {
        if (mReader == null) {
            return false;
        }
        return mReader.parsePacket(pXmlPacket, pPacketToken);
    }

    public void sendIq(final int pPacketToken, final String pToJid, final String pNameSpace,
                       final String pType) {
        sendIq(pPacketToken, pToJid, pNameSpace, pType, "");
    }

    public void sendIq(final int pPacketToken, final String pToJid, final String pName,
                       final String pType, final String pCommand) {
        // Without a VoiceClient the IQ is dropped with only a warning, and the caller is not told.
        if (mVoiceClient != null) {
            mVoiceClient.sendIq(pPacketToken, pToJid, pName, pType, pCommand);
        } else {
            OLog.w(TAG, "VoiceClient not configured");
        }
    }

    /**
     * Unlike sendIq, nothing is logged when no VoiceClient is set.
     */
    public void sendRaw(final String pData) {
        if (mVoiceClient != null) {
            mVoiceClient.sendRaw(pData);
        }
    }

    /**
     * Registers a packet listener with this manager. A packet listener will
     * be invoked every time a packet is received that matches the filter. If
     * the same packet listener was previously registered, it will be replaced.
     * 
     * @param packetListener
     *            the packet listener to notify of new received packets.
     * @param packetFilter
     *            the packet filter to use.
     */
    public void addPacketListener(PacketListener packetListener,
            PacketFilter packetFilter) {
        // The listener is the map key, and ConcurrentHashMap rejects null keys anyway.
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        ListenerWrapper wrapper = new ListenerWrapper(packetListener,
                packetFilter);
        recvListeners.put(packetListener, wrapper);
    }

    /**
     * Removes a packet listener for received packets from this manager.
     * 
     * @param packetListener
     *            the packet listener to remove.
     */
    public void removePacketListener(PacketListener packetListener) {
        recvListeners.remove(packetListener);
    }

    /**
     * Returns the packet listeners processing received packets.
     * 
     * @return the packet listeners processing received packets.
     */
    protected Map<PacketListener, ListenerWrapper> getPacketListeners() {
        return recvListeners;
    }

    /**
     * Registers a listener for sending packets with this manager. A
     * packet listener will be invoked every time a packet is sent that matches
     * the filter. These listeners are run on the thread that fires them.
     * 
     * @param packetListener
     *            the packet listener to notify of new sent packets.
     * @param packetFilter
     *            the packet filter to use.
     */
    public void addPacketSendingListener(PacketListener packetListener,
            PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        ListenerWrapper wrapper = new ListenerWrapper(packetListener,
                packetFilter);
        sendListeners.put(packetListener, wrapper);
    }

    /**
     * Removes a listener for sent packets from this manager.
     * 
     * @param packetListener
     *            the packet listener to remove.
     */
    public void removePacketSendingListener(PacketListener packetListener) {
        sendListeners.remove(packetListener);
    }

    /**
     * Returns the packet listeners processing packets sent by this manager.
     * 
     * @return the packet listeners processing sent packets.
     */
    protected Map<PacketListener, ListenerWrapper> getPacketSendingListeners() {
        return sendListeners;
    }

    /**
     * Process all packet sending listeners for a given packet.
     * 
     * @param packet
     *            the packet to process.
     */
    protected void firePacketSendingListeners(final Packet packet) {
        // The values view is live, so a listener added or removed during this loop may or may not
        // be notified.
        Iterator<ListenerWrapper> it = sendListeners.values().iterator();
        while (it.hasNext()) {
            ListenerWrapper wrapper = it.next();
            wrapper.notifyListener(packet);
        }
    }
}
