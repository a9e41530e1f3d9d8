/*
 * Passes PTT down and up events through a queue on its own looper thread to at most one handler
 * per event type. Callers post through dispatchPttDownEvent or dispatchPttUpEvent, and
 * handleMessage then calls the handler held weakly for msg.what. Until start has run and the
 * looper is prepared, mHandler is null, so dispatch calls are dropped and the clear calls only
 * empty the map. The map of handlers has its own lock because registration and delivery happen on
 * different threads.
 */
package com.motorola.ptt.callmanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.motorola.ptt.input.DeviceInputEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

/**
 * The specialized (HandlerThread) class to handle the PTT events to the components which wants to
 * receive these events.
 */
class PttEventDispatcher extends HandlerThread implements Handler.Callback {

    /**
     * Source-only annotation marking int arguments that must be one of these values; the same
     * values serve as message codes and map keys.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventType {
        int MESSAGE_PTT_DOWN = 0;
        int MESSAGE_PTT_UP = 1;
    }

    private Handler mHandler;

    /**
     * Held weakly, so registering does not keep a handler alive; events for a collected handler
     * are still consumed.
     */
    private final SparseArray<WeakReference<PTTEventHandler>> mWeakEventHandlers
            = new SparseArray<>();

    public PttEventDispatcher() {
        super(PttEventDispatcher.class.getSimpleName());
    }

    @Override
    public synchronized void start() {
        // A repeat call on a running thread is ignored instead of letting Thread.start throw
        // IllegalThreadStateException.
        if (!isAlive()) {
            super.start();
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // mHandler is set only here, on the new thread's looper; any call made before this point
        // sees it as null.
        mHandler = new Handler(getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        WeakReference<PTTEventHandler> ref;
        synchronized (mWeakEventHandlers) {
            ref = mWeakEventHandlers.get(msg.what);
        }
        PTTEventHandler handler = ref != null ? ref.get() : null;

        switch (msg.what) {
            case EventType.MESSAGE_PTT_DOWN: {
                if (handler != null) {
                    handler.onDispatchButtonDown((DeviceInputEvent.Source) msg.obj);
                }
                // Reports the message as handled even when no handler is registered, so the event
                // is simply dropped.
                return true;
            }
            case EventType.MESSAGE_PTT_UP: {
                if (handler != null) {
                    handler.onDispatchButtonUp((DeviceInputEvent.Source) msg.obj);
                }
                return true;
            }
        }

        return false;
    }

    public void setEventHandler(@EventType int eventType, PTTEventHandler eventHandler) {
        synchronized (mWeakEventHandlers) {
            mWeakEventHandlers.put(eventType, new WeakReference<>(eventHandler));
        }
    }

    /**
     * Queued messages of this type are removed as well, so events posted earlier never reach a
     * handler registered later.
     */
    public void clearEventHandler(@EventType int eventType) {
        if (mHandler != null) {
            mHandler.removeMessages(eventType);
        }
        synchronized (mWeakEventHandlers) {
            mWeakEventHandlers.delete(eventType);
        }
    }

    public void clearEventHandlers() {
        if (mHandler != null) {
            // A null token removes every queued message and callback.
            mHandler.removeCallbacksAndMessages(null);
        }
        synchronized (mWeakEventHandlers) {
            mWeakEventHandlers.clear();
        }
    }

    public void dispatchPttDownEvent(DeviceInputEvent.Source source) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(EventType.MESSAGE_PTT_DOWN, source));
        }
    }

    public void dispatchPttUpEvent(DeviceInputEvent.Source source) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(EventType.MESSAGE_PTT_UP, source));
        }
    }
}
