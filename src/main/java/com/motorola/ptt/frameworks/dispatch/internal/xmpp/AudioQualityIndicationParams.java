package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Class for holding all parameters required to send a AudioQualityIndication (or message)
 */
public class AudioQualityIndicationParams {

    /**
     * Enum for defining call type of a given AudioQualityIndication
     */
    public enum CallType {
        /** Private call type */
        Private, 
        /** Full duplex call type */
        FullDuplex;
    };

    /**
     * The type of call
     *
     */
    private final CallType mAddressType;

    /**
     * Address (or call ID) of the given call being reported
     */
    private final String mAddress;

    /**
     * Constructor setting type of call and its address
     * @param addressType type of call to be reported
     * @param address call direction or userId or callID
     */
    public AudioQualityIndicationParams(CallType addressType, String address) {
        super();
        // Both values are stored as given, with no null check; the meaning of the address (call
        // direction, user ID or call ID) depends on the call type.
        this.mAddressType = addressType;
        this.mAddress = address;
    }

    /**
     * Get the call type being reported  
     * @return type of call to be reported
     */
    public CallType getCallType() {
        return this.mAddressType;
    }

    /**
     * Get the address (or call ID) being reported  
     * @return call direction or userId or callID
     */    
    public String getAddress() {
    	return this.mAddress;
    }
}
