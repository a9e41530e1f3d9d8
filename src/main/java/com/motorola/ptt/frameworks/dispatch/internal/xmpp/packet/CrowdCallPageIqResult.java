/*
 * Builds the RESULT reply to a CrowdCallPageIq. It carries the accept decision, a reflexive ip
 * address, a reason, and two boolean flags for encryption support and local recording.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

public class CrowdCallPageIqResult extends IQ {

    public static final String ELEMENT_NAME = "cc-page2";

    public final boolean accept;
    public final String reflexiveAddress;
    public final String sid;
    public final String callEndReason;
    private final boolean encryptionCapable;
    private final boolean recordingCall;

    /**
     * Reuses the request's packet id and sid and swaps its addresses, so the reply goes back to
     * the sender of the page.
     */
    public CrowdCallPageIqResult(CrowdCallPageIq req, boolean accept, String ip, String reason,
            boolean encryptionCapable, boolean recordingCall) {
        this.setType(IQ.Type.RESULT);
        this.setPacketID(req.getPacketID());
        this.setFrom(req.getTo());
        this.setTo(req.getFrom());
        this.reflexiveAddress = ip;
        this.sid = req.sid;
        this.accept = accept;
        this.callEndReason = reason;
        this.encryptionCapable = encryptionCapable;
        this.recordingCall = recordingCall;
    }

    @Override
    public String getChildElementXML() {
        // Strings pass through escape, so a null ip or reason is written as 'null'. The booleans
        // appear as 'true' or 'false', e.g. encryption-support='true'.
        String childElementXML = "<" + ELEMENT_NAME + " xmlns='" + "omic1" + "'"
                + " sid='" + escape(sid) + "'" + " accept='" + accept + "'" + " ip='" + escape(reflexiveAddress)
                + "'" + " reason='" + escape(callEndReason) +
                "'" + " encryption-support='" + encryptionCapable +
                "'" + " local-recording='" + recordingCall +
                "' />";
        return childElementXML;
    }

    private static String escape(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
