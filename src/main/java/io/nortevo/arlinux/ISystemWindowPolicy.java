/*
 * Carries a single one-way call, taskEnded, across processes over Binder. A caller wraps an
 * IBinder with Stub.asInterface, which returns the object itself when it lives in the same process
 * and a Proxy otherwise. The Proxy writes the interface token and sends the call, and the
 * receiving Stub checks that token in onTransact before running its own taskEnded. Default does
 * nothing and has no binder.
 */
package io.nortevo.arlinux;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemWindowPolicy extends IInterface {
    String DESCRIPTOR = "io.nortevo.arlinux.ISystemWindowPolicy";

    void taskEnded() throws RemoteException;

    abstract class Stub extends Binder implements ISystemWindowPolicy {
        /**
         * Proxy and Stub share this code, FIRST_CALL_TRANSACTION plus one, so both sides must
         * agree on the offset.
         */
        static final int TRANSACTION_taskEnded = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemWindowPolicy asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISystemWindowPolicy
                    ? (ISystemWindowPolicy) local
                    : new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Calls whose token does not match DESCRIPTOR are rejected before dispatch;
                // INTERFACE_TRANSACTION falls outside this range and skips the check.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code goes to Binder's default handling.
            if (code != TRANSACTION_taskEnded) return super.onTransact(code, data, reply, flags);
            taskEnded();
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISystemWindowPolicy {
            private IBinder mRemote;

            Proxy(IBinder remote) {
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
            public void taskEnded() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // With a null reply and FLAG_ONEWAY, this returns without waiting, and the
                    // remote outcome is never reported back.
                    mRemote.transact(TRANSACTION_taskEnded, data, null,
                            FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel even when transact throws.
                    data.recycle();
                }
            }
        }
    }

    class Default implements ISystemWindowPolicy {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void taskEnded() throws RemoteException {
        }
    }
}
