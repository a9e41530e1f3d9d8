/*
 * Builds the result reply to a OneToOnePageIq request. It reports acceptance, reflexive address,
 * end code and reason, encryption support, local recording and, optionally, a call channel. The
 * constructors copy the packet ID, the swapped addresses, the sid and the element name from the
 * request. getChildElementXML writes everything as attributes of an empty element in omic1 named
 * after the request's name. When Omicron.sBloatedOmicronMsgLength is positive, a random attribute
 * pads the element to that length.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class OneToOnePageIqResult extends IQ {
    public static final String ELEMENT_NAME = "pc-page";

    public final String reflexiveAddress;
    public final String name;
    public final String sid;
    public final boolean accept;
    public final int callEndCode;
    public final String callEndReason;
    /**
     * -1 means no channel: the shorter constructor sets it, and getChildElementXML then omits
     * call-channel.
     */
    public int callChannel;
    private final boolean encryptionCapable;
    private boolean recordingCall;

    /**
     * Reuses the request's packet ID and swaps its to and from, so the reply routes back to the
     * requester and matches the request.
     */
    public OneToOnePageIqResult(OneToOnePageIq iq,
            boolean accept,
            String reflexiveAddress,
            String localAddress,
            int callEndCode,
            String callEndReason,
            boolean encryptionCapable,
            boolean recordingCall) {
        setType(IQ.Type.RESULT);
        setPacketID(iq.getPacketID());
        setFrom(iq.getTo());
        setTo(iq.getFrom());
        this.reflexiveAddress = reflexiveAddress;
        this.sid = iq.sid;
        this.accept = accept;
        this.callEndCode = callEndCode;
        this.callEndReason = callEndReason;
        this.name = iq.name;
        this.callChannel = -1;
        this.encryptionCapable = encryptionCapable;
        this.recordingCall = recordingCall;
    }


    public OneToOnePageIqResult(OneToOnePageIq iq,
            boolean accept,
            String reflexiveAddress,
            String localAddress,
            int callEndCode,
            String callEndReason,
            int callChannel,
            boolean encryptionCapable,
            boolean recordingCall) {
        // Delegates all shared setup, then replaces the -1 set there with the given channel.
        this(iq, accept, reflexiveAddress, localAddress, callEndCode, callEndReason,
                encryptionCapable, recordingCall);
        this.callChannel = callChannel;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        // The element name comes from the request, so the reply uses the same element the request
        // used.
        builder.append(name);
        builder.append(" xmlns='");
        builder.append("omic1");
        builder.append("'");
        builder.append(" sid='");
        builder.append(escapeAttr(sid));
        builder.append("'");
        builder.append(" accept='");
        builder.append(accept);
        builder.append("'");
        builder.append(" ip='");
        builder.append(reflexiveAddress);
        builder.append("'");
        builder.append(" code='");
        builder.append(callEndCode);
        builder.append("'");
        builder.append(" reason='");
        builder.append(callEndReason);
        builder.append("'");
        builder.append(" encryption-support='");
        builder.append(encryptionCapable);
        builder.append("'");
        builder.append(" local-recording='");
        builder.append(recordingCall);
        builder.append("'");

        if (callChannel != -1) {
            builder.append(" call-channel='");
            builder.append(callChannel);
            builder.append("'");
        }

        // The padding length is the target minus everything built so far, including " random='",
        // minus 3 for the closing quote and "/>". Example: a target of 500 with 420 characters
        // built gives 77 random characters, and the element ends at exactly 500.
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            builder.append(" random='");
            builder.append(StringUtils.randomString(Omicron.sBloatedOmicronMsgLength - builder
                    .length() - 3));
            builder.append("'");
        }

        builder.append("/>");
        return builder.toString();
    }

    /**
     * Chained replace with & first, so the ampersands of entities added afterwards are not escaped
     * again. A null input is returned as null.
     */
    private static String escapeAttr(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
