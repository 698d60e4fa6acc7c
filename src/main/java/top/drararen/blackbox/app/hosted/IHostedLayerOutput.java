/*
 * Defines a binder interface through which one side asks another to create, position and remove
 * numbered layers, each backed by a Surface. Proxy writes each call into a Parcel behind the
 * interface token and sends it through an IBinder. Stub.onTransact reads the Parcel back in the
 * same field order and calls the implementing method. create blocks until the Surface comes back,
 * while place and remove are one-way and return at once. _Parcel puts an int marker before each
 * nullable Parcelable so null survives the trip, and Default ignores every call.
 */
package top.drararen.blackbox.app.hosted;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

public interface IHostedLayerOutput extends IInterface {
    String DESCRIPTOR = "top.drararen.blackbox.app.hosted.IHostedLayerOutput";

    Surface create(int id, int width, int height, boolean tunnel) throws RemoteException;

    void place(int id, Rect source, Rect destination, long timestamp) throws RemoteException;

    void remove(int id);

    abstract class Stub extends Binder implements IHostedLayerOutput {
        /**
         * Proxy sends these codes and onTransact branches on them, so both sides must use the same
         * numbers or a call reaches the wrong method.
         */
        static final int TRANSACTION_create = 1;
        static final int TRANSACTION_place = 2;
        static final int TRANSACTION_remove = 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, which asInterface depends on.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHostedLayerOutput asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process the local object is returned directly and calls skip parceling;
            // for any other binder a Proxy forwards the calls.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local != null && (local instanceof IHostedLayerOutput)) {
                return (IHostedLayerOutput) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // The token that Proxy writes first is checked before any argument is read, so a
                // parcel meant for another interface throws instead of being misread.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_create) {
                // Java evaluates arguments left to right, so the reads follow Proxy's write order:
                // id, width, height, then the tunnel int, where any nonzero value gives true.
                Surface surface = create(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0);
                // The no-exception header must come before the Surface, because Proxy.create calls
                // readException before it reads the presence marker.
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, surface, 1);
                return true;
            }
            if (code == TRANSACTION_place) {
                // place writes nothing to reply because its caller sends it one-way; for example,
                // a null source arrives as marker 0 and is read back as null, while a non-null
                // destination arrives as marker 1 followed by its fields.
                place(data.readInt(), _Parcel.readTypedObject(data, Rect.CREATOR), _Parcel.readTypedObject(data, Rect.CREATOR), data.readLong());
                return true;
            }
            if (code == TRANSACTION_remove) {
                remove(data.readInt());
                return true;
            }
            // Codes not handled here fall through to Binder, which deals with its own system
            // transactions.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IHostedLayerOutput {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public Surface create(int id, int width, int height, boolean tunnel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(tunnel ? 1 : 0);
                    // Flag 0 makes this a blocking call that returns only after the remote
                    // onTransact has filled reply.
                    mRemote.transact(TRANSACTION_create, data, reply, 0);
                    // Rethrows an exception the remote side reported in reply; on success reading
                    // continues at the Surface's presence marker.
                    reply.readException();
                    return _Parcel.readTypedObject(reply, Surface.CREATOR);
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void place(int id, Rect source, Rect destination, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    _Parcel.writeTypedObject(data, source, 0);
                    _Parcel.writeTypedObject(data, destination, 0);
                    data.writeLong(timestamp);
                    // FLAG_ONEWAY sends the call with no reply parcel and no wait, so nothing that
                    // place does or throws on the other side comes back here.
                    mRemote.transact(TRANSACTION_place, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void remove(int id) {
                // remove does not declare RemoteException, so a failure from transact is passed
                // through rethrow and reaches the caller unchecked.
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(id);
                        mRemote.transact(TRANSACTION_remove, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Rethrows a checked exception from a method that does not declare it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // A 0 marker means the writer had null and nothing follows; any other value means the
            // object's fields come next.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
            // Writes 1 and then the object, or only 0 for null, which is the layout
            // readTypedObject expects.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * create returns null, place and remove ignore their arguments, and asBinder returns null, so
     * this object has no binder to hand to another process.
     */
    class Default implements IHostedLayerOutput {
        @Override
        public Surface create(int id, int width, int height, boolean tunnel) {
            return null;
        }

        @Override
        public void place(int id, Rect source, Rect destination, long timestamp) {
        }

        @Override
        public void remove(int id) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
