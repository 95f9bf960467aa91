/*
 * Stand-in for the callback interface of the AutoMapa navigation app's AIDL API (the app and its
 * API library can't be had here), in the shape AIDL generates: the interface, its Binder-based
 * Stub that the terminal's AutomapCallbackReceiver extends, and a Proxy for a callback living in
 * another process. Only the callbacks the terminal implements; the transaction codes are this
 * stand-in's own.
 */
package api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAutomapCallback extends IInterface {

    void onSetRoadPoint(model.ResultStatus status) throws RemoteException;

    void onLoadRoad(model.ResultStatus status) throws RemoteException;

    void onDeleteRoad(model.ResultStatus status) throws RemoteException;

    void onDeleteRoadPoint(model.ResultStatus status) throws RemoteException;

    void onGetRoadParameters(model.RoadParameters status) throws RemoteException;

    void onGetAmApiVersion(model.ApiVersionInfo status) throws RemoteException;

    void onGetRoadPoint(model.RoadPoint status) throws RemoteException;

    void onSaveRoad(model.RoadSaveInfo status) throws RemoteException;

    void onInit(model.ResultStatus status) throws RemoteException;

    void onGetRoadInfo(model.RoadInfo status) throws RemoteException;

    void onClose(model.ResultStatus status) throws RemoteException;

    void onSetRoadParameters(model.ResultStatus status) throws RemoteException;

    void onCalculateRoad(model.ResultStatus status) throws RemoteException;

    void onGetAmVersion(model.VersionInfo status) throws RemoteException;

    abstract class Stub extends Binder implements IAutomapCallback {
        static final String DESCRIPTOR = "api.IAutomapCallback";
        static final int TRANSACTION_onSetRoadPoint = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onLoadRoad = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDeleteRoad = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDeleteRoadPoint = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onGetRoadParameters = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onGetAmApiVersion = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onGetRoadPoint = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onSaveRoad = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onInit = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onGetRoadInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onClose = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onSetRoadParameters = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onCalculateRoad = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onGetAmVersion = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, else a Proxy that sends the calls. */
        public static IAutomapCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAutomapCallback) {
                return (IAutomapCallback) local;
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
            if (code < TRANSACTION_onSetRoadPoint || code > TRANSACTION_onGetAmVersion) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            boolean present = data.readInt() != 0;
            if (code == TRANSACTION_onGetRoadParameters) {
                onGetRoadParameters(present ? model.RoadParameters.CREATOR.createFromParcel(data) : null);
            } else if (code == TRANSACTION_onGetAmApiVersion) {
                onGetAmApiVersion(present ? model.ApiVersionInfo.CREATOR.createFromParcel(data) : null);
            } else if (code == TRANSACTION_onGetRoadPoint) {
                onGetRoadPoint(present ? model.RoadPoint.CREATOR.createFromParcel(data) : null);
            } else if (code == TRANSACTION_onSaveRoad) {
                onSaveRoad(present ? model.RoadSaveInfo.CREATOR.createFromParcel(data) : null);
            } else if (code == TRANSACTION_onGetRoadInfo) {
                onGetRoadInfo(present ? model.RoadInfo.CREATOR.createFromParcel(data) : null);
            } else if (code == TRANSACTION_onGetAmVersion) {
                onGetAmVersion(present ? model.VersionInfo.CREATOR.createFromParcel(data) : null);
            } else {
                model.ResultStatus status = present ? model.ResultStatus.CREATOR.createFromParcel(data) : null;
                if (code == TRANSACTION_onSetRoadPoint) onSetRoadPoint(status);
                else if (code == TRANSACTION_onLoadRoad) onLoadRoad(status);
                else if (code == TRANSACTION_onDeleteRoad) onDeleteRoad(status);
                else if (code == TRANSACTION_onDeleteRoadPoint) onDeleteRoadPoint(status);
                else if (code == TRANSACTION_onInit) onInit(status);
                else if (code == TRANSACTION_onClose) onClose(status);
                else if (code == TRANSACTION_onSetRoadParameters) onSetRoadParameters(status);
                else onCalculateRoad(status);
            }
            return true;
        }

        private static class Proxy implements IAutomapCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** One-way call: the parcelable (or its absence) goes to the callback's process. */
            private void send(int code, Parcelable value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (value != null) {
                        data.writeInt(1);
                        value.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onSetRoadPoint(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onSetRoadPoint, status); }
            public void onLoadRoad(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onLoadRoad, status); }
            public void onDeleteRoad(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onDeleteRoad, status); }
            public void onDeleteRoadPoint(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onDeleteRoadPoint, status); }
            public void onGetRoadParameters(model.RoadParameters status) throws RemoteException { send(TRANSACTION_onGetRoadParameters, status); }
            public void onGetAmApiVersion(model.ApiVersionInfo status) throws RemoteException { send(TRANSACTION_onGetAmApiVersion, status); }
            public void onGetRoadPoint(model.RoadPoint status) throws RemoteException { send(TRANSACTION_onGetRoadPoint, status); }
            public void onSaveRoad(model.RoadSaveInfo status) throws RemoteException { send(TRANSACTION_onSaveRoad, status); }
            public void onInit(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onInit, status); }
            public void onGetRoadInfo(model.RoadInfo status) throws RemoteException { send(TRANSACTION_onGetRoadInfo, status); }
            public void onClose(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onClose, status); }
            public void onSetRoadParameters(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onSetRoadParameters, status); }
            public void onCalculateRoad(model.ResultStatus status) throws RemoteException { send(TRANSACTION_onCalculateRoad, status); }
            public void onGetAmVersion(model.VersionInfo status) throws RemoteException { send(TRANSACTION_onGetAmVersion, status); }
        }
    }
}
