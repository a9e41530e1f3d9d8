package com.motorola.ptt.crowd;

/**
 * This class defines a module internal exception raised whenever a crowd
 * operation (adding/editing) fails. It may wrap some internal reported
 * exceptions (like SQL failures, etc).
 */
public class CrowdOperationException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a CrowdOperationException with the specified message.
     *
     * @param message the message.
     */
    public CrowdOperationException(String message) {
        super(message);
    }

    /**
     * Initializes a CrowdOperationException with the specified message and
     * cause stack trace.
     *
     * @param message the message.
     * @param cause the cause.
     */
    public CrowdOperationException(String message, Throwable cause) {
        // Keeps the underlying failure, such as the SQLiteConstraintException wrapped by
        // addCrowdMembers.
        super(message, cause);
    }

    /**
     * Initializes a CrowdOperationException with the specified cause stack
     * trace.
     *
     * @param cause the cause.
     */
    public CrowdOperationException(Throwable cause) {
        // The message is taken from cause.toString(), following Throwable.
        super(cause);
    }

}
