/*
 * Carries one integer call-state value across Binder IPC, in the stub-and-proxy shape AIDL
 * produces. A caller turns an IBinder into an IOmegaListener with Stub.asInterface. In the same
 * process that returns the implementing Stub itself; in another process it returns a Proxy.
 * Proxy.onOmegaCallStateChanged writes the interface token and the int into a Parcel and sends it
 * one-way. On the receiving side Stub.onTransact checks the token, reads the int and calls the
 * subclass's onOmegaCallStateChanged. Both sides must write and read the same fields in the same
 * order.
 */
package com.motorola.ptt.frameworks.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback that other apps hand to IOmegaInterface.listen, in the form AIDL generates for
 * {@code oneway interface IOmegaListener { void onOmegaCallStateChanged(int state); }}.
 */
public interface IOmegaListener extends IInterface {
    void onOmegaCallStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements IOmegaListener {
        private static final String DESCRIPTOR = "com.motorola.ptt.frameworks.common.IOmegaListener";
        /**
         * Proxy and onTransact must agree on this code; a different value on either side ends up
         * in super.onTransact instead of the callback.
         */
        static final int TRANSACTION_onOmegaCallStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOmegaListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A Stub registers itself with attachInterface in its constructor, so for a local
            // binder this returns the object itself and calls skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOmegaListener) {
                return (IOmegaListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's interface query with the descriptor, which lets a
                    // caller check what kind of binder it holds.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onOmegaCallStateChanged:
                    // Throws if the parcel does not begin with the token that Proxy writes first,
                    // so the token must be read before the int.
                    data.enforceInterface(DESCRIPTOR);
                    onOmegaCallStateChanged(data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOmegaListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onOmegaCallStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // With FLAG_ONEWAY and a null reply the call returns without waiting for the
                    // receiver, and nothing the listener throws comes back to the sender.
                    mRemote.transact(TRANSACTION_onOmegaCallStateChanged, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel came from the pool via obtain, so it is returned in finally even
                    // when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
