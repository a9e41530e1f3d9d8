/*
 * Builds the RESULT reply to an AdminConfigUpdateIq, reporting whether the update was accepted,
 * along with a reject reason and an execution id.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

public class AdminConfigUpdateIqResult extends IQ {

    public static final String ELEMENT_NAME = "admin-config-update";
    public static final String COMMAND_NOT_IMPLEMENTED = "command-not-implemented";

    final String rejectReason;
    final String executionId;
    public final boolean accept;

    /**
     * Reuses the request's packet id and swaps its to and from addresses, so the answer goes back
     * to whoever sent the request.
     */
    public AdminConfigUpdateIqResult(AdminConfigUpdateIq req, boolean accept,
            String rejectReason, String executionId) {
        this.setType(IQ.Type.RESULT);
        this.setPacketID(req.getPacketID());
        this.setFrom(req.getTo());
        this.setTo(req.getFrom());
        this.accept = accept;
        this.rejectReason = rejectReason;
        this.executionId = executionId;
    }

    @Override
    public String getChildElementXML() {
        String childElementXML = "<" + ELEMENT_NAME + " xmlns='omic1'" + " accept='" + accept
                + "' rejectReason='" + escape(rejectReason)
                + "' executionId='" + escape(executionId) + "' />";
        return childElementXML;
    }

    /**
     * String.valueOf turns a null into the text "null" before htmlEncode escapes quotes,
     * ampersands and angle brackets, so a null rejectReason appears as rejectReason='null'.
     */
    private static String escape(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
