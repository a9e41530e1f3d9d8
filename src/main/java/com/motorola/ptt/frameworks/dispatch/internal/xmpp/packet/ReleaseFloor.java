/*
 * Writes a self-closing floor-release element in namespace omic1 for one session. The session id
 * is fixed at construction, and the call channel is optional.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Gives back the floor of the call of session sid, on the given channel (1 relay, 128
 * peer-to-peer). The channel is written only once it is set.
 */
public class ReleaseFloor implements PacketExtension {

    public static final String ELEMENT_NAME = "floor-release";

    private final String mSid;
    /**
     * -1 marks the channel as unset; passing -1 to setCallChannel drops the attribute again.
     */
    private int mCallChannel = -1;

    public ReleaseFloor(String sid) {
        mSid = sid;
    }

    public void setCallChannel(int callChannel) {
        mCallChannel = callChannel;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    @Override
    public String toXML() {
        // With channel 128 this adds call-channel='128'; left unset, nothing is added.
        String channel = mCallChannel == -1 ? "" : " call-channel='" + mCallChannel + "'";
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + mSid + "'" + channel + " />";
    }
}
