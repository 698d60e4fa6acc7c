/*
 * Defines the binder interface for driving a hosted session from another process: output surface,
 * size and configuration, back, focus, text input, key and motion events, launching intents,
 * activity results, and three Bundle queries. Proxy writes each call into a Parcel behind the
 * interface token and sends it with its transaction code. Stub.onTransact checks the token, reads
 * the arguments back in the same order and calls the implementation. Four calls
 * (getSurfaceTransport, accessibility, inspect and getFocusTarget) block for a Bundle reply, and
 * the other twelve are one-way and return without waiting. _Parcel marks each nullable Parcelable
 * with a leading int, and Default ignores input and returns null.
 */
package top.drararen.blackbox.app.hosted;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

public interface IHostedSession extends IInterface {
    String DESCRIPTOR = "top.drararen.blackbox.app.hosted.IHostedSession";

    Bundle accessibility(Bundle parcel);

    void back();

    void commitText(String text);

    void configureIme(long imeFieldId, int imeInputType, int imeImeOptions);

    void deliverActivityResult(long requestId, int resultCode, Intent data);

    void dispatchKey(KeyEvent event);

    void dispatchMotion(MotionEvent event);

    void editIme(String text, String selectedText, int selected, int composing);

    Bundle getFocusTarget() throws RemoteException;

    Bundle getSurfaceTransport() throws RemoteException;

    Bundle inspect(boolean tunnel) throws RemoteException;

    void launch(Intent intent);

    void resize(int width, int height, Configuration configuration);

    void setImeVisible(boolean input);

    void setLocalFocus(boolean focused);

    void setOutputSurface(Surface surface);

    abstract class Stub extends Binder implements IHostedSession {
        /**
         * The codes are not in declaration order, and each of 1 through 16 is used once; a code is
         * the only link between a Proxy method and its onTransact branch, so both must change
         * together.
         */
        static final int TRANSACTION_accessibility = 14;
        static final int TRANSACTION_back = 4;
        static final int TRANSACTION_commitText = 10;
        static final int TRANSACTION_configureIme = 7;
        static final int TRANSACTION_deliverActivityResult = 13;
        static final int TRANSACTION_dispatchKey = 9;
        static final int TRANSACTION_dispatchMotion = 8;
        static final int TRANSACTION_editIme = 11;
        static final int TRANSACTION_getFocusTarget = 16;
        static final int TRANSACTION_getSurfaceTransport = 1;
        static final int TRANSACTION_inspect = 15;
        static final int TRANSACTION_launch = 12;
        static final int TRANSACTION_resize = 3;
        static final int TRANSACTION_setImeVisible = 6;
        static final int TRANSACTION_setLocalFocus = 5;
        static final int TRANSACTION_setOutputSurface = 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, so asInterface in the same process skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHostedSession asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A local match is returned as is, so calls become plain method calls; any other
            // binder gets a Proxy that parcels each call.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local != null && (local instanceof IHostedSession)) {
                return (IHostedSession) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // One flag serves the setLocalFocus, setImeVisible and inspect branches; it starts
            // false and only one branch runs per transaction, so a read int of 0 leaves it false
            // and any nonzero int makes it true.
            boolean inputType = false;
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // The interface token is checked before arguments are read, so a parcel written
                // for another interface throws here rather than being misread.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getSurfaceTransport) {
                Bundle surfaceTransport = getSurfaceTransport();
                // The no-exception header goes before the Bundle, because
                // Proxy.getSurfaceTransport calls readException and then reads the presence
                // marker.
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, surfaceTransport, 1);
                return true;
            }
            if (code == TRANSACTION_setOutputSurface) {
                // Like every one-way branch, this writes nothing to reply; a null surface from the
                // Proxy arrives as marker 0 and reaches setOutputSurface as null.
                setOutputSurface(_Parcel.readTypedObject(data, Surface.CREATOR));
                return true;
            }
            if (code == TRANSACTION_resize) {
                // Left-to-right argument evaluation reads width, then height, then the
                // Configuration's marker and fields, the order Proxy.resize writes them.
                resize(data.readInt(), data.readInt(), _Parcel.readTypedObject(data, Configuration.CREATOR));
                return true;
            }
            if (code == TRANSACTION_back) {
                back();
                return true;
            }
            if (code == TRANSACTION_setLocalFocus) {
                if (data.readInt() != 0) {
                    inputType = true;
                }
                setLocalFocus(inputType);
                return true;
            }
            if (code == TRANSACTION_setImeVisible) {
                if (data.readInt() != 0) {
                    inputType = true;
                }
                setImeVisible(inputType);
                return true;
            }
            if (code == TRANSACTION_configureIme) {
                // The field id is a long and the two IME values are ints; reading them in any
                // other order would shift every later value, so the order must stay long, int,
                // int.
                configureIme(data.readLong(), data.readInt(), data.readInt());
                return true;
            }
            if (code == TRANSACTION_dispatchMotion) {
                dispatchMotion(_Parcel.readTypedObject(data, MotionEvent.CREATOR));
                return true;
            }
            if (code == TRANSACTION_dispatchKey) {
                dispatchKey(_Parcel.readTypedObject(data, KeyEvent.CREATOR));
                return true;
            }
            if (code == TRANSACTION_commitText) {
                commitText(data.readString());
                return true;
            }
            if (code == TRANSACTION_editIme) {
                // The two strings are read before the two ints, matching Proxy.editIme; a call
                // editIme("ab", "b", 1, 0) is read back as "ab", "b", 1, 0.
                editIme(data.readString(), data.readString(), data.readInt(), data.readInt());
                return true;
            }
            if (code == TRANSACTION_launch) {
                launch(_Parcel.readTypedObject(data, Intent.CREATOR));
                return true;
            }
            if (code == TRANSACTION_deliverActivityResult) {
                // requestId is read as a long, resultCode as an int, then the Intent with its
                // presence marker, so a null Intent from the caller reaches deliverActivityResult
                // as null.
                deliverActivityResult(data.readLong(), data.readInt(), _Parcel.readTypedObject(data, Intent.CREATOR));
                return true;
            }
            if (code == TRANSACTION_accessibility) {
                // Both the request Bundle and the answer may be null, each carried as marker 0;
                // the header is written first so Proxy.accessibility's readException passes.
                Bundle accessibility = accessibility(_Parcel.readTypedObject(data, Bundle.CREATOR));
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, accessibility, 1);
                return true;
            }
            if (code == TRANSACTION_inspect) {
                if (data.readInt() != 0) {
                    inputType = true;
                }
                // The read int is turned into the shared flag, so a Proxy that wrote 1 for tunnel
                // gets inspect(true) called here.
                Bundle inspect = inspect(inputType);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, inspect, 1);
                return true;
            }
            if (code == TRANSACTION_getFocusTarget) {
                Bundle focusTarget = getFocusTarget();
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, focusTarget, 1);
                return true;
            }
            // Codes not handled here go to Binder, which deals with its own system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IHostedSession {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                // The qualified name refers to the same DESCRIPTOR constant used for the token.
                return top.drararen.blackbox.app.hosted.IHostedSession.DESCRIPTOR;
            }

            @Override
            public Bundle getSurfaceTransport() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 blocks until the remote onTransact has filled reply.
                    mRemote.transact(TRANSACTION_getSurfaceTransport, data, reply, 0);
                    // Rethrows an exception the remote side reported; on success reading continues
                    // at the Bundle's presence marker.
                    reply.readException();
                    return _Parcel.readTypedObject(reply, Bundle.CREATOR);
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOutputSurface(Surface surface) {
                // setOutputSurface does not declare RemoteException, so a checked failure from
                // transact leaves through rethrow unchecked; every one-way method below uses the
                // same wrapper.
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeTypedObject(data, surface, 0);
                        // FLAG_ONEWAY sends without waiting and with no reply parcel, so nothing
                        // the remote setOutputSurface does or throws comes back here.
                        mRemote.transact(TRANSACTION_setOutputSurface, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void resize(int width, int height, Configuration configuration) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(width);
                        data.writeInt(height);
                        // A null configuration is written as marker 0 only, and the Stub reads it
                        // back as null.
                        _Parcel.writeTypedObject(data, configuration, 0);
                        mRemote.transact(TRANSACTION_resize, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void back() {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_back, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void setLocalFocus(boolean focused) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // The boolean travels as 1 or 0; the Stub treats any nonzero int as true.
                        data.writeInt(focused ? 1 : 0);
                        mRemote.transact(TRANSACTION_setLocalFocus, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void setImeVisible(boolean input) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(input ? 1 : 0);
                        mRemote.transact(TRANSACTION_setImeVisible, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void configureIme(long imeFieldId, int imeInputType, int imeImeOptions) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Written as long, int, int, the order onTransact reads them for
                        // configureIme.
                        data.writeLong(imeFieldId);
                        data.writeInt(imeInputType);
                        data.writeInt(imeImeOptions);
                        mRemote.transact(TRANSACTION_configureIme, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void dispatchMotion(MotionEvent event) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // The event is flattened with flag 0 into this parcel, so the remote side
                        // gets its own copy rather than this object.
                        _Parcel.writeTypedObject(data, event, 0);
                        mRemote.transact(TRANSACTION_dispatchMotion, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void dispatchKey(KeyEvent event) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeTypedObject(data, event, 0);
                        mRemote.transact(TRANSACTION_dispatchKey, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void commitText(String text) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // The text is sent as a Parcel string and read by readString in the Stub's
                        // commitText branch.
                        data.writeString(text);
                        mRemote.transact(TRANSACTION_commitText, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void editIme(String text, String selectedText, int selected, int composing) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Both strings go before the two ints, the order the Stub reads them.
                        data.writeString(text);
                        data.writeString(selectedText);
                        data.writeInt(selected);
                        data.writeInt(composing);
                        mRemote.transact(TRANSACTION_editIme, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void launch(Intent intent) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // A null intent is written as marker 0 and arrives at the remote launch as
                        // null.
                        _Parcel.writeTypedObject(data, intent, 0);
                        mRemote.transact(TRANSACTION_launch, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void deliverActivityResult(long requestId, int resultCode, Intent data) {
                try {
                    // The parcel has a different name because the parameter data holds the result
                    // Intent.
                    Parcel parcel = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken(DESCRIPTOR);
                        parcel.writeLong(requestId);
                        parcel.writeInt(resultCode);
                        _Parcel.writeTypedObject(parcel, data, 0);
                        mRemote.transact(TRANSACTION_deliverActivityResult, parcel, null, FLAG_ONEWAY);
                    } finally {
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public Bundle accessibility(Bundle parcel) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeTypedObject(data, parcel, 0);
                        // Flag 0 makes this wait for the remote answer Bundle.
                        mRemote.transact(TRANSACTION_accessibility, data, reply, 0);
                        reply.readException();
                        return _Parcel.readTypedObject(reply, Bundle.CREATOR);
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public Bundle inspect(boolean tunnel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // tunnel travels as 1 or 0 and becomes the Stub's shared boolean flag.
                    data.writeInt(tunnel ? 1 : 0);
                    mRemote.transact(TRANSACTION_inspect, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getFocusTarget() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the call blocks until the focus Bundle is in
                    // reply.
                    mRemote.transact(TRANSACTION_getFocusTarget, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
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
     * Each call ignores its arguments, the four Bundle queries return null, and asBinder returns
     * null, so this object cannot be sent to another process.
     */
    class Default implements IHostedSession {
        @Override
        public Bundle getSurfaceTransport() {
            return null;
        }

        @Override
        public void setOutputSurface(Surface surface) {
        }

        @Override
        public void resize(int width, int height, Configuration configuration) {
        }

        @Override
        public void back() {
        }

        @Override
        public void setLocalFocus(boolean focused) {
        }

        @Override
        public void setImeVisible(boolean input) {
        }

        @Override
        public void configureIme(long imeFieldId, int imeInputType, int imeImeOptions) {
        }

        @Override
        public void dispatchMotion(MotionEvent event) {
        }

        @Override
        public void dispatchKey(KeyEvent event) {
        }

        @Override
        public void commitText(String text) {
        }

        @Override
        public void editIme(String text, String selectedText, int selected, int composing) {
        }

        @Override
        public void launch(Intent intent) {
        }

        @Override
        public void deliverActivityResult(long requestId, int resultCode, Intent data) {
        }

        @Override
        public Bundle accessibility(Bundle parcel) {
            return null;
        }

        @Override
        public Bundle inspect(boolean tunnel) {
            return null;
        }

        @Override
        public Bundle getFocusTarget() {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
