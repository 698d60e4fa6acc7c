// Stand-in for NRSDK's ai.nreal.framework.net.binder.IConnectorOrAcceptor (the XREAL SDK's binder
// connect/accept handshake), which no registry serves: an AIDL-shaped interface with the one call the
// project makes.
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectorOrAcceptor extends IInterface {
    boolean connectOrAccept(byte[] selector, int connectionId, IConnection connection, IConnectorOrAcceptor callback)
            throws RemoteException;

    abstract class Stub extends Binder implements IConnectorOrAcceptor {
        private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnectorOrAcceptor";
        static final int TRANSACTION_connectOrAccept = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IConnectorOrAcceptor asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IConnectorOrAcceptor) return (IConnectorOrAcceptor) local;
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
            if (code != TRANSACTION_connectOrAccept) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            boolean result = connectOrAccept(
                    data.createByteArray(),
                    data.readInt(),
                    IConnection.Stub.asInterface(data.readStrongBinder()),
                    asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static final class Proxy implements IConnectorOrAcceptor {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean connectOrAccept(byte[] selector, int connectionId, IConnection connection, IConnectorOrAcceptor callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(selector);
                    data.writeInt(connectionId);
                    data.writeStrongBinder(connection != null ? connection.asBinder() : null);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_connectOrAccept, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
