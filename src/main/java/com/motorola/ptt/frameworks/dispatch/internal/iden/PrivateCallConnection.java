/*
 * Adds private-call state to IdenDispatchConnection: the peer UFMI, returned as the address, the
 * full-duplex and waiting flags set at construction, a remote-recording flag, and a setter for the
 * inherited incoming direction. Full duplex can be switched on later but never off.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * Represents a connection to a private call.
 *
 * {@hide}
 */
public class PrivateCallConnection extends IdenDispatchConnection {
    private boolean fullDuplex;
    private boolean waiting;
    private boolean isRemoteRecording;
    private String ufmi;

    PrivateCallConnection(Context appContext, String queuedIdUfmi, IdenCallTracker ct, int id,
            boolean isUm, Dispatch.Technology technology, boolean fullDuplex, boolean waiting) {
        super(appContext, ct, id, isUm, technology);
        this.ufmi = queuedIdUfmi;
        this.fullDuplex = fullDuplex;
        this.waiting = waiting;
    }

    PrivateCallConnection(Context appContext, String queuedIdUfmi, IdenCallTracker ct, int id,
            boolean isUm, Dispatch.Technology technology) {
        // The shorter constructor builds a half-duplex connection that is not waiting.
        this(appContext, queuedIdUfmi, ct, id, isUm, technology, false, false);
    }

    @Override
    public String getAddress() {
        // Returns the UFMI given at construction, or the last one passed to setUfmi.
        return ufmi;
    }
    
    public boolean isFullDuplex() {
        return fullDuplex;
    }

    /**
     * Switches full duplex on only; no method here turns it back off.
     */
    public void setFullDuplex() {
        this.fullDuplex = true;
    }

    public void setIncoming(boolean b) {
        // Writes the incoming flag inherited from the base connection, which isIncoming() callers
        // such as IdenDispatchPhone.initCallChannel read.
        isIncoming = b;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public boolean isRemoteRecording() {
        return isRemoteRecording;
    }

    public void setRemoteRecording(boolean isRemoteRecording) {
        this.isRemoteRecording = isRemoteRecording;
    }

    public void setUfmi(String ufmi) {
        this.ufmi = ufmi;
    }
}
