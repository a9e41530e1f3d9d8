/*
 * Holds a handler weakly, together with a message code and a caller's object. Each notification
 * becomes a new Message that carries an AsyncResult.
 */
package com.motorola.ptt.frameworks.os;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * One handler registered for an event: notifying sends it the message what with an AsyncResult
 * whose userObj is the object given at registration.
 */
public class Registrant {
    WeakReference<Handler> refH;
    int what;
    Object userObj;

    public Registrant(Handler h, int what, Object obj) {
        // The reference is weak, so registering does not keep the handler from being collected.
        refH = new WeakReference<>(h);
        this.what = what;
        userObj = obj;
    }

    public void clear() {
        refH = null;
        userObj = null;
    }

    public void notifyRegistrant(AsyncResult ar) {
        // Only the result and exception of ar are used. ar.userObj is replaced by the object
        // stored here.
        internalNotifyRegistrant(ar.result, ar.exception);
    }

    void internalNotifyRegistrant(Object result, Throwable exception) {
        Handler h = getHandler();
        // A collected or cleared handler gets no message. clear() then marks this registrant so
        // that RegistrantList can purge it.
        if (h == null) {
            clear();
        } else {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = new AsyncResult(userObj, result, exception);
            h.sendMessage(msg);
        }
    }

    Handler getHandler() {
        if (refH == null) {
            return null;
        }
        return refH.get();
    }
}
