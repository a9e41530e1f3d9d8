package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Settings shared by the Omicron packets.
 */
public class Omicron {

    /**
     * Length that page results are padded up to with a random attribute; 0 leaves them unpadded.
     * Read from preference_omicron_bloat_size when XmppRil starts.
     */
    public static int sBloatedOmicronMsgLength = 0;
}
