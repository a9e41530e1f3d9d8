package com.motorola.ptt.frameworks.dispatch.internal.attachments.exception;

/**
 * Exception used for errors caused by an invalid payload.
 */
public class InvalidPayloadException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps the underlying failure so its cause and stack trace are kept.
     */
    public InvalidPayloadException(Throwable e) {
        super(e);
    }
}
