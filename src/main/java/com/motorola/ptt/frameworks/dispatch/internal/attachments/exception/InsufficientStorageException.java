package com.motorola.ptt.frameworks.dispatch.internal.attachments.exception;

/**
 * Exception to be thrown when there is not enough storage space.
 */
@SuppressWarnings("serial")
public class InsufficientStorageException extends Exception {
}
