/*
 * Builds the private call request from fields that callers set one by one before sending.
 * getChildElementXML writes all of them, booleans as true or false and the channel as a decimal
 * int. The IQ base class supplies the enclosing iq.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Request to start a private call ("pc") to target, a bare JID. Every attribute is written.
 */
public class StartOneToOneIq extends IQ {

    public static final String ELEMENT_NAME = "pc";

    /**
     * target and fullDuplex are public, so they can be set directly as well as through their
     * setters.
     */
    public String target;
    public boolean fullDuplex;
    private String mOmicronRelayServer;
    private String mReflexiveAddress;
    private boolean mP2pCapable;
    /**
     * 1 for the relay channel, 128 for the peer-to-peer one.
     */
    private int mCallChannel = 1;
    private boolean mEncryptionCapable;
    private boolean mRecordingCall;

    public void setTarget(String target) {
        this.target = target;
    }

    public void setFullDuplex(boolean fullDuplex) {
        this.fullDuplex = fullDuplex;
    }

    public void setRelayServer(String relayServer) {
        mOmicronRelayServer = relayServer;
    }

    public void setReflexiveAddress(String reflexiveAddress) {
        mReflexiveAddress = reflexiveAddress;
    }

    public void setP2pCapable(boolean p2pCapable) {
        mP2pCapable = p2pCapable;
    }

    public void setCallChannel(int callChannel) {
        mCallChannel = callChannel;
    }

    public void setEncryptionCapable(boolean encryptionCapable) {
        mEncryptionCapable = encryptionCapable;
    }

    public void setRecordingCall(boolean recordingCall) {
        mRecordingCall = recordingCall;
    }

    @Override
    public String getChildElementXML() {
        // A request with only target set gives fd='false', p2p-capable='false', call-channel='1',
        // encryption-support='false' and local-recording='false'.
        return "<" + ELEMENT_NAME + " xmlns='omic1' target='" + target + "' relay='"
                + mOmicronRelayServer + "' ip='" + mReflexiveAddress + "' fd='" + fullDuplex
                + "' p2p-capable='" + mP2pCapable + "' call-channel='" + mCallChannel
                + "' encryption-support='" + mEncryptionCapable + "' local-recording='"
                + mRecordingCall + "' />";
    }
}
