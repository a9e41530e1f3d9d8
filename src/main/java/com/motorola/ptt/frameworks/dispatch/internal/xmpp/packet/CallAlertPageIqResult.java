/*
 * Builds the RESULT reply to a CallAlertPageIq, echoing the request's sid, name and track id
 * together with the local accept decision and reason.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

public class CallAlertPageIqResult extends IQ {

    public static final String ELEMENT_NAME = "ca-page";

    public final String sid;
    public final String name;
    public final Boolean accept;
    public final String callEndReason;
    private String trackId;

    /**
     * accept is a Boolean object, so a null value is written as accept='null'. The sid, name and
     * track id are copied from the request at construction.
     */
    public CallAlertPageIqResult(CallAlertPageIq req, Boolean accept, String reason) {
        this.setType(IQ.Type.RESULT);
        this.setPacketID(req.getPacketID());
        this.setFrom(req.getTo());
        this.setTo(req.getFrom());
        this.sid = req.sid;
        this.accept = accept;
        this.callEndReason = reason;
        this.name = req.name;
        this.trackId = req.getTrackId();
    }

    @Override
    public String getChildElementXML() {
        String childElementXML = "<" + name + " xmlns='omic1' sid='" + escape(sid) + "' accept='" + accept
                + "' reason='" + escape(callEndReason) + "' trackId='" + escape(trackId) + "'" + " />";
        return childElementXML;
    }

    private static String escape(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
