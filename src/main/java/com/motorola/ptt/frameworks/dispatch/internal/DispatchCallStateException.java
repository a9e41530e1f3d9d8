/*
 * Checked exception with an optional reason message, built on the standard Exception constructors.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

@SuppressWarnings("serial")
public class DispatchCallStateException extends Exception {
    public DispatchCallStateException () {
        super();
    }
    
    public DispatchCallStateException (String reason ) {
        super(reason);
    }
}
