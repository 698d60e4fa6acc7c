// Stand-in for NRSDK's ai.nreal.framework.net.binder.IConnection (the XREAL SDK's binder connection
// interface), which no registry serves: an AIDL-shaped interface with only the calls the project makes.
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IConnection extends IInterface {
    void sendRecvMessage(int connectionId, byte[] payload) throws RemoteException;

    void sendRecvFd(int connectionId, ParcelFileDescriptor fd, byte[] confirmationPayload) throws RemoteException;

    void sendRecvClose(int connectionId) throws RemoteException;

    abstract class Stub extends Binder implements IConnection {
        private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnection";
        static final int TRANSACTION_sendRecvMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendRecvFd = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendRecvClose = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IConnection asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IConnection) return (IConnection) local;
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
            if (code < TRANSACTION_sendRecvMessage || code > TRANSACTION_sendRecvClose) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int connectionId = data.readInt();
            if (code == TRANSACTION_sendRecvMessage) {
                sendRecvMessage(connectionId, data.createByteArray());
            } else if (code == TRANSACTION_sendRecvFd) {
                ParcelFileDescriptor fd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                sendRecvFd(connectionId, fd, data.createByteArray());
            } else {
                sendRecvClose(connectionId);
            }
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IConnection {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendRecvMessage(int connectionId, byte[] payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(connectionId);
                data.writeByteArray(payload);
                call(TRANSACTION_sendRecvMessage, data);
            }

            @Override
            public void sendRecvFd(int connectionId, ParcelFileDescriptor fd, byte[] confirmationPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(connectionId);
                if (fd != null) {
                    data.writeInt(1);
                    fd.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeByteArray(confirmationPayload);
                call(TRANSACTION_sendRecvFd, data);
            }

            @Override
            public void sendRecvClose(int connectionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(connectionId);
                call(TRANSACTION_sendRecvClose, data);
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
