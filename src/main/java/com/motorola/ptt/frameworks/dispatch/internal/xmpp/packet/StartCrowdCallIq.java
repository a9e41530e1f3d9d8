/*
 * IQ that starts a crowd call. Callers fill in the crowd id, relay, reflexive address, version and
 * two capability flags through setters, then getChildElementXML writes them as attributes of one
 * self-closing cc element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class StartCrowdCallIq extends IQ {

    public static final String ELEMENT_NAME = "cc"; //$NON-NLS-1$

    private String mCrowdId;

    private String mOmicronRelayServer;

    private String mReflexiveAddress;

    /**
     * -1 stands for no version set and is written as ver='-1'.
     */
    private int mCrowdVersion = -1;

    private boolean mEncryptionCapable;

    private boolean mRecordingCall;

    /**
     * The setters can be called in any order before serializing, and each call overwrites the
     * previous value.
     */
    public void setCrowdId(String pCrowdId) {
        mCrowdId = pCrowdId;
    }

    public void setReflexiveAddress(String pRflxAddr) {
        mReflexiveAddress = pRflxAddr;
    }

    public void setRelayServer(String pRelayServer) {
        mOmicronRelayServer = pRelayServer;
    }

    public void setCrowdVersion(int pCrowdVer) {
        mCrowdVersion = pCrowdVer;
    }

    public void setEncryptionCapable(boolean pEncryptionCapable) {
        mEncryptionCapable = pEncryptionCapable;
    }

    public void setRecordingCall(boolean pRecordingCall) {
        mRecordingCall = pRecordingCall;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME).append(" xmlns='") //$NON-NLS-1$ //$NON-NLS-2$
                .append("omic1").append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        // Values are appended as given; an unset string field appears as crowd-id='null' because
        // StringBuilder writes null as that text.
        sb.append(" crowd-id='").append(mCrowdId).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" relay='").append(mOmicronRelayServer).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" ip='").append(mReflexiveAddress).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" ver='").append(mCrowdVersion).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        // Unset flags serialize as false, for example encryption-support='false'.
        sb.append(" encryption-support='").append(mEncryptionCapable).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" local-recording='").append(mRecordingCall).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(" />"); //$NON-NLS-1$
        return sb.toString();
    }
}
