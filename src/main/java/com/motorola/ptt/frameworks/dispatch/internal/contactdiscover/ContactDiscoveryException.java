package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

/**
 * This exception is used when there is an error during contact discovery
 * process
 */
public class ContactDiscoveryException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int IO_EXCEPTION = 1;

    private int mCauseCode;

    public ContactDiscoveryException(int causeCode) {
        mCauseCode = causeCode;
    }

    /**
     * The cause code stays 0 with this constructor, so it never equals IO_EXCEPTION.
     */
    public ContactDiscoveryException(Throwable e) {
        super(e);
    }

    public int getCauseCode() {
        return mCauseCode;
    }
}
