/*
 * Carries a request's reply. forMessage wraps a Message's own object together with the result and
 * the failure, and the receiving handler reads all three from msg.obj.
 */
package com.motorola.ptt.frameworks.os;

import android.os.Message;

/**
 * Result of an asynchronous request, carried in Message.obj to the handler that asked for it.
 */
public class AsyncResult {
    public Object userObj;
    public Throwable exception;
    public Object result;

    public AsyncResult(Object uo, Object r, Throwable ex) {
        userObj = uo;
        result = r;
        exception = ex;
    }

    /**
     * Stores the result in m.obj, keeping the message's own obj as the user object.
     */
    public static AsyncResult forMessage(Message m, Object r, Throwable ex) {
        // m.obj must be read before it is overwritten. Swapping these two lines would lose the
        // caller's object.
        AsyncResult ret = new AsyncResult(m.obj, r, ex);
        m.obj = ret;
        return ret;
    }
}
