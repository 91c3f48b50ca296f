package com.google.android.apps.cast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This is the Binder contract for the receiver service. Stub is the receiving side and Proxy the
 * calling side, and each method travels under its own transaction code.
 */
public interface ICastReceiverService extends IInterface {

    public abstract class Stub extends Binder implements ICastReceiverService {

        private static class Proxy implements ICastReceiverService {
            /**
             * This is a process-wide fallback, used only when transact returns false because the
             * remote side did not handle the code.
             */
            public static ICastReceiverService sDefaultImpl;
            private IBinder mRemote;

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * This must stay identical to DESCRIPTOR, which onTransact enforces on every call.
             */
            public String getInterfaceDescriptor() {
                return "com.google.android.apps.cast.ICastReceiverService";
            }

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder connect(String appId, IBinder session) throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    // The token must be written first because the remote side calls
                    // enforceInterface before reading arguments. Arguments must then follow in the
                    // order onTransact reads them: string, then binder.
                    obtain.writeInterfaceToken("com.google.android.apps.cast.ICastReceiverService");
                    obtain.writeString(appId);
                    obtain.writeStrongBinder(session);
                    if (!this.mRemote.transact(TRANSACTION_connect, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().connect(appId, session);
                    }
                    // This rethrows any exception the remote method wrote, so it must come before
                    // the result is read.
                    obtain2.readException();
                    return obtain2.readStrongBinder();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void bindInternal(String str, IBinder iBinder) throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.google.android.apps.cast.ICastReceiverService");
                    obtain.writeString(str);
                    obtain.writeStrongBinder(iBinder);
                    if (this.mRemote.transact(TRANSACTION_bindInternal, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return;
                    }
                    Stub.getDefaultImpl().bindInternal(str, iBinder);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void unbindInternal(String str) throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.google.android.apps.cast.ICastReceiverService");
                    obtain.writeString(str);
                    if (this.mRemote.transact(TRANSACTION_unbindInternal, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return;
                    }
                    Stub.getDefaultImpl().unbindInternal(str);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public IBinder connectInternal(String appId) throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.google.android.apps.cast.ICastReceiverService");
                    obtain.writeString(appId);
                    if (!this.mRemote.transact(TRANSACTION_connectInternal, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().connectInternal(appId);
                    }
                    obtain2.readException();
                    return obtain2.readStrongBinder();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public String getDeviceName() throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.google.android.apps.cast.ICastReceiverService");
                    if (!this.mRemote.transact(TRANSACTION_getDeviceName, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDeviceName();
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        /**
         * These codes are the wire contract. Both processes must use the same values, and
         * renumbering breaks peers built against the old ones.
         */
        static final int TRANSACTION_bindInternal = 2;
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_connectInternal = 4;
        static final int TRANSACTION_getDeviceName = 5;
        static final int TRANSACTION_unbindInternal = 3;
        private static final String DESCRIPTOR = "com.google.android.apps.cast.ICastReceiverService";

        /**
         * Every case checks the interface token before reading arguments. It then writes the
         * no-exception header ahead of any result, so the proxy's readException passes before the
         * result is read.
         */
        public boolean onTransact(int i, android.os.Parcel parcel, android.os.Parcel parcel2, int i2) throws RemoteException {
            IBinder iBinder = null;
            String parcelToken = DESCRIPTOR;
            switch (i) {
                case TRANSACTION_connect /*1*/:
                    parcel.enforceInterface(parcelToken);
                    iBinder = connect(parcel.readString(), parcel.readStrongBinder());
                    parcel2.writeNoException();
                    parcel2.writeStrongBinder(iBinder);
                    return true;
                case TRANSACTION_bindInternal /*2*/:
                    parcel.enforceInterface(parcelToken);
                    bindInternal(parcel.readString(), parcel.readStrongBinder());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_unbindInternal /*3*/:
                    parcel.enforceInterface(parcelToken);
                    unbindInternal(parcel.readString());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_connectInternal /*4*/:
                    parcel.enforceInterface(parcelToken);
                    iBinder = connectInternal(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeStrongBinder(iBinder);
                    return true;
                case TRANSACTION_getDeviceName /*5*/:
                    parcel.enforceInterface(parcelToken);
                    String deviceName = getDeviceName();
                    parcel2.writeNoException();
                    parcel2.writeString(deviceName);
                    return true;
                // This code equals IBinder.INTERFACE_TRANSACTION. It answers with the descriptor
                // and skips enforceInterface, because the caller is asking which interface this
                // binder serves.
                case 1598968902:
                    parcel2.writeString(parcelToken);
                    return true;
                default:
                    // Binder returns false for unknown codes, and that false is what makes a proxy
                    // fall back to the default implementation.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only the first non-null implementation is accepted. Later calls and null return false,
         * and this method offers no way to clear or replace it.
         */
        public static boolean setDefaultImpl(ICastReceiverService iCastReceiverService) {
            if (Proxy.sDefaultImpl != null || iCastReceiverService == null) {
                return false;
            }
            Proxy.sDefaultImpl = iCastReceiverService;
            return true;
        }

        public static ICastReceiverService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder gives null. A binder from this process that carries the descriptor is
         * returned as is, with no parceling. Anything else is wrapped in a Proxy.
         */
        public static ICastReceiverService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ICastReceiverService)) {
                return new Proxy(iBinder);
            }
            return (ICastReceiverService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * This no-op implementation returns null from every method, including asBinder. It can serve
     * as the fallback passed to setDefaultImpl.
     */
    public static class Default implements ICastReceiverService {
        public IBinder asBinder() {
            return null;
        }

        public IBinder connect(String str, IBinder iBinder) throws RemoteException {
            return null;
        }

        public void bindInternal(String str, IBinder iBinder) throws RemoteException {
        }

        public void unbindInternal(String str) throws RemoteException {
        }

        public IBinder connectInternal(String str) throws RemoteException {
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
