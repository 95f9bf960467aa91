/*
 * Stand-in for the service interface of the AutoMapa navigation app's AIDL API (the app and its
 * API library can't be had here), in the shape AIDL generates: the interface, its Binder-based
 * stub AutomapaApiStub (what the navigation app's service would extend and return from onBind),
 * whose asInterface turns the binder CDialogHistoria gets from bindService into the interface, and
 * a Proxy for a service in another process. Only the calls the terminal makes: registering and
 * unregistering its callback. The transaction codes are this stand-in's own.
 */
package automapa;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import api.IAutomapCallback;

public interface AutomapaApi extends IInterface {

    /** Hands the navigation app the callback for its results; true when it was taken. */
    boolean registerCallback(IAutomapCallback callback) throws RemoteException;

    void unregisterCallback() throws RemoteException;

    abstract class AutomapaApiStub extends Binder implements AutomapaApi {
        static final String DESCRIPTOR = "automapa.AutomapaApi";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public AutomapaApiStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, else a Proxy that sends the calls. */
        public static AutomapaApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AutomapaApi) {
                return (AutomapaApi) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_registerCallback) {
                data.enforceInterface(DESCRIPTOR);
                boolean taken = registerCallback(IAutomapCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(taken ? 1 : 0);
                return true;
            }
            if (code == TRANSACTION_unregisterCallback) {
                data.enforceInterface(DESCRIPTOR);
                unregisterCallback();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements AutomapaApi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public boolean registerCallback(IAutomapCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterCallback() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
