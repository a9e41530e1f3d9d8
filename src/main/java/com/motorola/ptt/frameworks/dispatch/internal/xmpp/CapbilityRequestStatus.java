package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Result of one capability request; both fields are public final, so it cannot change after
 * construction.
 */
public class CapbilityRequestStatus {  
  
    
    public CapbilityRequestStatus(CapbilityRequestState capReqState, final String target_ufmi) {
        this.mCapReqState = capReqState; 
        this.mTargetUfmi = target_ufmi; 
    }

    /**
     * The request state
     */
    public final CapbilityRequestState mCapReqState;
    
    /**
     * The target user
     */    
    public final String mTargetUfmi;

    /**
     * States a capability request can end in
     */    
    public enum CapbilityRequestState {
        /** No XMPP connection */
        NO_XMPP_CONNECTION,                 

        /** Capability updated. Deliver actual value */
        CAPABILITY_UPDATED,   
        
        /** Capability request timeout */  
        CAP_REQUEST_TIMEOUT       
    };    

}
