/*
 * Reply to a CrowdCallPageIq. The constructor copies the request's packet ID and session id and
 * swaps its from and to, so the RESULT goes back to the sender under the same ID.
 * getChildElementXML then writes the answer as one self-closing element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

public class RejoinCrowdCallPageIqResult extends IQ {

    public static final String ELEMENT_NAME = "cc-page-rejoin"; //$NON-NLS-1$

    public final String sid;

    public final boolean accept;

    public final String reflexiveAddress;

    public final String callEndReason;

    private final boolean encryptionCapable;

    private final boolean recordingCall;

    public RejoinCrowdCallPageIqResult(CrowdCallPageIq pCrowdCallIq, boolean pAccept,
            String pReflexiveAddress, String pCallEndReason, boolean pEncryptionCapable,
            boolean pRecordingCall) {
        setType(IQ.Type.RESULT);
        // Reusing the request's ID is what lets the sender pair this result with its page.
        setPacketID(pCrowdCallIq.getPacketID());
        setFrom(pCrowdCallIq.getTo());
        setTo(pCrowdCallIq.getFrom());
        reflexiveAddress = pReflexiveAddress;
        sid = pCrowdCallIq.sid;
        accept = pAccept;
        callEndReason = pCallEndReason;
        encryptionCapable = pEncryptionCapable;
        recordingCall = pRecordingCall;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME).append(" xmlns='") //$NON-NLS-1$ //$NON-NLS-2$
                .append("omic1").append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        // Only sid is HTML-encoded; String.valueOf turns a null sid into the text null before
        // encoding.
        sb.append(" sid='").append(TextUtils.htmlEncode(String.valueOf(sid))).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" accept='").append(accept).append("'"); //$NON-NLS-1$//$NON-NLS-2$
        // StringBuilder appends a null address or reason as the literal text null.
        sb.append(" ip='").append(reflexiveAddress).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" reason='").append(callEndReason).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        // The two private flags can only be read through these attributes.
        sb.append(" encryption-support='").append(encryptionCapable).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" local-recording='").append(recordingCall).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" />"); //$NON-NLS-1$
        return sb.toString();
    }

}
