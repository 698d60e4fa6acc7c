package io.nortevo.arlinux.usbdisplay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of UsbScreenService (AIDL's generated shape): the USB display inventory changed. */
public interface IUsbScreenListener extends IInterface {
    void onChanged() throws RemoteException;

    abstract class Stub extends Binder implements IUsbScreenListener {
        private static final String DESCRIPTOR = "io.nortevo.arlinux.usbdisplay.IUsbScreenListener";
        static final int TRANSACTION_onChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUsbScreenListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUsbScreenListener) return (IUsbScreenListener) local;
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
            if (code != TRANSACTION_onChanged) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            onChanged();
            return true;
        }

        private static final class Proxy implements IUsbScreenListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** oneway: the service never waits for a listener. */
            @Override
            public void onChanged() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
