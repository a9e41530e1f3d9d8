package com.motorola.ptt.frameworks.dispatch.internal.attachments.exception;

/**
 * Exception to be thrown when the user is not valid.
 */
public class InvalidUserException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This form has no cause; the other keeps the original failure.
     */
    public InvalidUserException() {
        super();
    }

    public InvalidUserException(Throwable e) {
        super(e);
    }
}
