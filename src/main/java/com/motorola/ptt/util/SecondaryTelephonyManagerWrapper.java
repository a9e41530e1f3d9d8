/*
 * Wraps a secondary telephony manager object that is reachable only through reflection. The
 * constructor looks up its listen and getCallState methods once, and the two instance methods
 * invoke them on the wrapped object. If the class or a method is missing, or an invocation fails,
 * the error is logged and the wrapper does nothing or reports idle.
 */
package com.motorola.ptt.util;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.reflect.Method;

public class SecondaryTelephonyManagerWrapper {
    private static final String TAG = "SecondaryTelephonyManagerWrapper-Omega";

    private final Object mSecondaryTelephonyMgr;
    private Method mListenMethod;
    private Method mGetCallStateMethod;

    public SecondaryTelephonyManagerWrapper(Object telephonyMgr) {
        mSecondaryTelephonyMgr = telephonyMgr;
        try {
            @SuppressWarnings("rawtypes")
            Class cls = Class.forName("android.telephony.SecondaryTelephonyManager");
            mListenMethod = cls.getMethod("listen", PhoneStateListener.class, int.class);
            mGetCallStateMethod = cls.getMethod("getCallState");
        } catch (Throwable e) {
            OLog.e(TAG, "Unable to find android.telephony.SecondaryTelephonyManager methods", e);
        }
    }

    public void listen(PhoneStateListener listener, int events) {
        try {
            if (mListenMethod != null) {
                mListenMethod.invoke(mSecondaryTelephonyMgr, listener, events);
            }
        } catch (Throwable e) {
            OLog.e(TAG, "listen, unable to call SecondaryTelephonyManager.listen", e);
        }
    }

    public int getCallState() {
        try {
            if (mGetCallStateMethod != null) {
                Object o = mGetCallStateMethod.invoke(mSecondaryTelephonyMgr);
                // The reflective result arrives boxed and is unboxed as an Integer. A null or
                // non-Integer result is caught below and also gives CALL_STATE_IDLE.
                return (Integer)o;
            }
        } catch (Throwable e) {
            OLog.e(TAG, "Unable to call SecondaryTelephonyManager.getCallState", e);
        }
        return TelephonyManager.CALL_STATE_IDLE;
    }
}
