/*
 * Defines a Binder IPC contract of five calls, with the marshalling code for both the calling side
 * and the serving side. A client wraps a received IBinder with Stub.asInterface, which returns the
 * in-process object when there is one, or otherwise a Proxy. The Proxy writes the interface token
 * and the arguments into a Parcel and transacts by numeric code. On the serving side,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the abstract
 * method, then writes an exception marker and any result. A static default implementation, set
 * once, answers any call whose transact returns false.
 */
package com.google.android.apps.cast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICastReceiverService extends IInterface {

    /**
     * A concrete subclass supplies the five methods; its constructor registers it under
     * DESCRIPTOR, which is what lets queryLocalInterface find it within the same process.
     */
    public abstract class Stub extends Binder implements ICastReceiverService {

        /**
         * Each method obtains two parcels and recycles both in finally, so they are returned to
         * the pool even when transact or readException throws.
         */
        private static class Proxy implements ICastReceiverService {
            /**
             * Shared by every Proxy; only setDefaultImpl writes it, and it refuses both null and a
             * second assignment, so the first value set stays for the life of the process.
             */
            public static ICastReceiverService sDefaultImpl;
            private IBinder mRemote;

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Writes token, string, then binder, which is exactly the order onTransact reads them
             * back; flags 0 makes this a two-way call that waits for the reply.
             */
            public IBinder connect(String appId, IBinder session) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeStrongBinder(session);
                    // A false return means the remote side did not handle this code; if a default
                    // implementation exists, it answers instead and the reply parcel is ignored.
                    if (!this.mRemote.transact(TRANSACTION_connect, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().connect(appId, session);
                    }
                    // Rethrows an exception that the serving side recorded in the reply; otherwise
                    // it consumes the no-exception marker so the result can be read next.
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void bindInternal(String packageName, IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(binder);
                    // Same decision as in connect, written the other way round: the reply is read
                    // when the call was handled, or when there is no default to fall back on.
                    if (this.mRemote.transact(TRANSACTION_bindInternal, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().bindInternal(packageName, binder);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unbindInternal(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (this.mRemote.transact(TRANSACTION_unbindInternal, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().unbindInternal(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder connectInternal(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    if (!this.mRemote.transact(TRANSACTION_connectInternal, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().connectInternal(appId);
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the interface token, because this call takes no arguments.
             */
            public String getDeviceName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_getDeviceName, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDeviceName();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Proxy and onTransact must agree on these values; renumbering one breaks peers built with
         * the old numbers.
         */
        static final int TRANSACTION_bindInternal = 2;
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_connectInternal = 4;
        static final int TRANSACTION_getDeviceName = 5;
        static final int TRANSACTION_unbindInternal = 3;
        private static final String DESCRIPTOR = "com.google.android.apps.cast.ICastReceiverService";

        /**
         * Returning true reports the code as handled; codes not listed here go to Binder's own
         * handler.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            IBinder binder = null;
            switch (code) {
                case TRANSACTION_connect:
                    // Throws SecurityException when the caller wrote a different interface token,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the string is read before the
                    // binder, matching the order the Proxy wrote them.
                    binder = connect(data.readString(), data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                case TRANSACTION_bindInternal:
                    data.enforceInterface(DESCRIPTOR);
                    bindInternal(data.readString(), data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unbindInternal:
                    data.enforceInterface(DESCRIPTOR);
                    unbindInternal(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_connectInternal:
                    data.enforceInterface(DESCRIPTOR);
                    binder = connectInternal(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                case TRANSACTION_getDeviceName:
                    data.enforceInterface(DESCRIPTOR);
                    // The result is computed before writeNoException, so an exception thrown by
                    // the call leaves nothing written to the reply here.
                    String deviceName = getDeviceName();
                    reply.writeNoException();
                    reply.writeString(deviceName);
                    return true;
                // This answers with the descriptor and skips enforceInterface, because the caller
                // is asking which interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Binder handles its own system codes and returns false for unknown ones,
                    // which is what triggers a Proxy's default fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Example: a first call with a non-null impl stores it and returns true; a later call
         * returns false and keeps the first impl.
         */
        public static boolean setDefaultImpl(ICastReceiverService impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static ICastReceiverService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder yields null. A binder that carries a local object under this descriptor is
         * returned as that object, cast, with no IPC. Otherwise each call builds a new Proxy
         * around it.
         */
        public static ICastReceiverService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (!(localInterface instanceof ICastReceiverService)) {
                return new Proxy(binder);
            }
            return (ICastReceiverService) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Every method does nothing or returns null, including asBinder, so this class has no Binder
     * to transact through.
     */
    public static class Default implements ICastReceiverService {
        public IBinder asBinder() {
            return null;
        }

        public IBinder connect(String packageName, IBinder callback) throws RemoteException {
            return null;
        }

        public void bindInternal(String packageName, IBinder binder) throws RemoteException {
        }

        public void unbindInternal(String packageName) throws RemoteException {
        }

        public IBinder connectInternal(String packageName) throws RemoteException {
            return null;
        }

        public String getDeviceName() throws RemoteException {
            return null;
        }
    }

    void bindInternal(String packageName, IBinder binder) throws RemoteException;

    IBinder connect(String packageName, IBinder callback) throws RemoteException;

    IBinder connectInternal(String packageName) throws RemoteException;

    String getDeviceName() throws RemoteException;

    void unbindInternal(String packageName) throws RemoteException;
}
