/*
 * Binder glue: Stub receives transactions in the service process and dispatches them to the
 * abstract methods, while Proxy, returned by asInterface for a remote binder, packs each call into
 * a Parcel and waits for the reply. Both sides rely on the same descriptor, the same transaction
 * codes and the same argument order, so changing one without the other corrupts calls.
 */
package com.motorola.ptt.frameworks.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface that MainService returns to other apps binding with this interface's name
 * as the action, in the form AIDL generates for:
 * <pre>
 * interface IOmegaInterface {
 *     int getOmegaPttCallState();
 *     int getOmegaPttCallDetailState();
 *     int getOmegaPttServiceState();
 *     void notifyNativePttCallState(int callState);
 *     void setPttKeyPressedStatus(boolean pressed);
 *     void listen(IOmegaListener listener, int events);
 *     void maskServices(in List maskServices, int source, boolean maskSdgc, boolean mask);
 * }
 * </pre>
 */
public interface IOmegaInterface extends IInterface {
    int getOmegaPttCallState() throws RemoteException;

    int getOmegaPttCallDetailState() throws RemoteException;

    int getOmegaPttServiceState() throws RemoteException;

    void notifyNativePttCallState(int callState) throws RemoteException;

    void setPttKeyPressedStatus(boolean pressed) throws RemoteException;

    void listen(IOmegaListener listener, int events) throws RemoteException;

    void maskServices(List maskServices, int source, boolean maskSdgc, boolean mask)
            throws RemoteException;

    abstract class Stub extends Binder implements IOmegaInterface {
        private static final String DESCRIPTOR = "com.motorola.ptt.frameworks.common.IOmegaInterface";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, which lets onTransact check one
         * range; a new method needs the next code and a wider range check.
         */
        static final int TRANSACTION_getOmegaPttCallState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getOmegaPttCallDetailState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getOmegaPttServiceState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_notifyNativePttCallState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setPttKeyPressedStatus = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_listen = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_maskServices = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Registering the descriptor lets queryLocalInterface return this object to callers in the
         * same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder in this process gives the Stub itself, so calls skip
         * parceling; anything else is wrapped in a Proxy.
         */
        public static IOmegaInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOmegaInterface) {
                return (IOmegaInterface) iin;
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
            // INTERFACE_TRANSACTION asks for the descriptor and carries no interface token, so it
            // is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's default handling.
            if (code < TRANSACTION_getOmegaPttCallState || code > TRANSACTION_maskServices) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token, written by Proxy.start, is not
            // this descriptor.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // The getters return directly after writing the value, so they skip the shared
                // writeNoException at the end.
                case TRANSACTION_getOmegaPttCallState:
                    reply.writeNoException();
                    reply.writeInt(getOmegaPttCallState());
                    return true;
                case TRANSACTION_getOmegaPttCallDetailState:
                    reply.writeNoException();
                    reply.writeInt(getOmegaPttCallDetailState());
                    return true;
                case TRANSACTION_getOmegaPttServiceState:
                    reply.writeNoException();
                    reply.writeInt(getOmegaPttServiceState());
                    return true;
                case TRANSACTION_notifyNativePttCallState:
                    notifyNativePttCallState(data.readInt());
                    break;
                case TRANSACTION_setPttKeyPressedStatus:
                    // Booleans travel as ints: any nonzero value reads as true.
                    setPttKeyPressedStatus(data.readInt() != 0);
                    break;
                case TRANSACTION_listen:
                    // A null binder from the caller becomes a null listener here.
                    IOmegaListener listener = IOmegaListener.Stub.asInterface(data.readStrongBinder());
                    listen(listener, data.readInt());
                    break;
                // After the range check only TRANSACTION_maskServices reaches default.
                default:
                    // Reads must follow the write order of Proxy.maskServices: list, source,
                    // maskSdgc, mask; the list is read with this class's loader.
                    List list = data.readArrayList(getClass().getClassLoader());
                    int source = data.readInt();
                    boolean maskSdgc = data.readInt() != 0;
                    maskServices(list, source, maskSdgc, data.readInt() != 0);
                    break;
            }
            // The three void calls end here with an empty success reply.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOmegaInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Flags 0 makes the transaction synchronous, so the reply is filled on return;
             * readException rethrows an exception the remote side wrote. data is always recycled,
             * reply only on failure, so a returned reply belongs to the caller.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Used by the three getters: the reply holds the exception header, read in call, then
             * one int.
             */
            private int callForInt(int code) throws RemoteException {
                Parcel reply = call(code, start());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getOmegaPttCallState() throws RemoteException {
                return callForInt(TRANSACTION_getOmegaPttCallState);
            }

            @Override
            public int getOmegaPttCallDetailState() throws RemoteException {
                return callForInt(TRANSACTION_getOmegaPttCallDetailState);
            }

            @Override
            public int getOmegaPttServiceState() throws RemoteException {
                return callForInt(TRANSACTION_getOmegaPttServiceState);
            }

            @Override
            public void notifyNativePttCallState(int callState) throws RemoteException {
                Parcel data = start();
                data.writeInt(callState);
                // The reply carries only the exception header, so it is recycled right away.
                call(TRANSACTION_notifyNativePttCallState, data).recycle();
            }

            @Override
            public void setPttKeyPressedStatus(boolean pressed) throws RemoteException {
                Parcel data = start();
                data.writeInt(pressed ? 1 : 0);
                call(TRANSACTION_setPttKeyPressedStatus, data).recycle();
            }

            @Override
            public void listen(IOmegaListener listener, int events) throws RemoteException {
                Parcel data = start();
                // A null listener goes out as a null binder, which the Stub turns back into null.
                data.writeStrongBinder(listener == null ? null : listener.asBinder());
                data.writeInt(events);
                call(TRANSACTION_listen, data).recycle();
            }

            @Override
            public void maskServices(List maskServices, int source, boolean maskSdgc, boolean mask)
                    throws RemoteException {
                Parcel data = start();
                // writeList needs elements the Parcel can write; the Stub side reads them back as
                // an ArrayList.
                data.writeList(maskServices);
                data.writeInt(source);
                data.writeInt(maskSdgc ? 1 : 0);
                data.writeInt(mask ? 1 : 0);
                call(TRANSACTION_maskServices, data).recycle();
            }
        }
    }
}
