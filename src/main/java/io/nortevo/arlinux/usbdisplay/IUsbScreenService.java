package io.nortevo.arlinux.usbdisplay;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder interface of UsbScreenService (AIDL's generated shape), used by UsbScreens across processes. */
public interface IUsbScreenService extends IInterface {
    Bundle snapshot() throws RemoteException;

    void requestPermission(String device) throws RemoteException;

    void selectDisplay(int displayId) throws RemoteException;

    void listen(IUsbScreenListener listener) throws RemoteException;

    void unlisten(IUsbScreenListener listener) throws RemoteException;

    void completeHandoff() throws RemoteException;

    abstract class Stub extends Binder implements IUsbScreenService {
        private static final String DESCRIPTOR = "io.nortevo.arlinux.usbdisplay.IUsbScreenService";
        static final int TRANSACTION_snapshot = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestPermission = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_selectDisplay = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_listen = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unlisten = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_completeHandoff = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUsbScreenService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUsbScreenService) return (IUsbScreenService) local;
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
            if (code < TRANSACTION_snapshot || code > TRANSACTION_completeHandoff) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_snapshot: {
                    Bundle result = snapshot();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_requestPermission:
                    requestPermission(data.readString());
                    break;
                case TRANSACTION_selectDisplay:
                    selectDisplay(data.readInt());
                    break;
                case TRANSACTION_listen:
                    listen(IUsbScreenListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unlisten:
                    unlisten(IUsbScreenListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    completeHandoff();
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IUsbScreenService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle snapshot() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_snapshot, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestPermission(String device) throws RemoteException {
                Parcel data = start();
                data.writeString(device);
                call(TRANSACTION_requestPermission, data);
            }

            @Override
            public void selectDisplay(int displayId) throws RemoteException {
                Parcel data = start();
                data.writeInt(displayId);
                call(TRANSACTION_selectDisplay, data);
            }

            @Override
            public void listen(IUsbScreenListener listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_listen, data);
            }

            @Override
            public void unlisten(IUsbScreenListener listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_unlisten, data);
            }

            @Override
            public void completeHandoff() throws RemoteException {
                call(TRANSACTION_completeHandoff, start());
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
