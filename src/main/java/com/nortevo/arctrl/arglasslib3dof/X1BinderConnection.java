/*
 * Pairs a local Binder endpoint with the remote peer's endpoint. Incoming calls to the local stub
 * go to a native callback when one is set, and otherwise to the Java Receiver. Outgoing send
 * methods call the peer's stub with the peer's connection id. They return false when no peer is
 * attached or when the remote call fails. The accepting flag and the native callbacks are changed
 * under the local stub's monitor: detachNativeReceiver clears them together with the peer, and
 * acceptAgain turns acceptance back on.
 */
package com.nortevo.arctrl.arglasslib3dof;

import ai.nreal.framework.net.binder.IConnection;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.util.Objects;

/**
 * One Binder connection: a local endpoint whose calls go to a native callback
 * or to the Java receiver, and the remote peer that outgoing calls are sent to.
 */
final class X1BinderConnection {
    interface Receiver {
        void onMessage(int connectionId, byte[] payload);
        void onFd(int connectionId, int fd, byte[] confirmationPayload);
        void onClose(int connectionId);
    }

    /** Remote endpoint and the connection id it was announced with. */
    private record Peer(int connectionId, IConnection endpoint) {
    }

    private final Receiver receiver;
    /**
     * Null until attachRemote and again after detachNativeReceiver; while it is null, every send
     * method returns false.
     */
    private volatile Peer peer;
    /**
     * Read and written only while holding the local stub's monitor.
     */
    private boolean accepting = true;
    /**
     * Native handle and callback addresses kept as opaque longs; 0 means not set.
     */
    private volatile long connHandle;
    private volatile long nativeOnMessageCallback;
    private volatile long nativeOnFdCallback;
    private volatile long nativeRemoveConnectionCallback;

    private final IConnection local = new IConnection.Stub() {
        @Override
        public synchronized void sendRecvMessage(int connectionId, byte[] payload) {
            if (!accepting) {
                return;
            }
            // The callback is read once. If it is nonzero, the message goes to native code
            // together with connHandle; otherwise it goes to the Java receiver.
            long callback = nativeOnMessageCallback;
            if (callback != 0) {
                nativeDispatchMessage(callback, connHandle, connectionId, payload);
            } else {
                receiver.onMessage(connectionId, payload);
            }
        }

        @Override
        public synchronized void sendRecvFd(
                int connectionId,
                ParcelFileDescriptor fd,
                byte[] unmatchedConfirmationPayload
        ) {
            if (!accepting) {
                return;
            }
            if (nativeOnFdCallback != 0) {
                throw new UnsupportedOperationException(
                        "native One Binder FD callback is not translated"
                );
            } else {
                receiver.onFd(
                        connectionId,
                        fd == null ? -1 : fd.detachFd(),
                        unmatchedConfirmationPayload
                );
            }
        }

        @Override
        public synchronized void sendRecvClose(int connectionId) {
            if (!accepting) {
                return;
            }
            if (nativeRemoveConnectionCallback != 0) {
                throw new UnsupportedOperationException(
                        "native One Binder remove callback is not translated"
                );
            } else {
                receiver.onClose(connectionId);
            }
        }
    };

    X1BinderConnection(Receiver receiver) {
        this.receiver = Objects.requireNonNull(receiver);
    }

    void detachNativeReceiver() {
        synchronized (local) {
            // Stop accepting incoming calls before clearing the native callbacks.
            accepting = false;
            connHandle = 0;
            nativeRemoveConnectionCallback = 0;
            nativeOnFdCallback = 0;
            nativeOnMessageCallback = 0;
            // acceptAgain does not restore the peer, so sending needs a new attachRemote.
            peer = null;
        }
    }

    /** Accepts incoming calls again, for a connector that connects after detachNativeReceiver(). */
    void acceptAgain() {
        synchronized (local) {
            accepting = true;
        }
    }

    void setConnHandle(long handle) {
        connHandle = handle;
    }

    void setNativeOnMessageCallback(long callback) {
        nativeOnMessageCallback = callback;
    }

    void setNativeOnFdCallback(long callback) {
        nativeOnFdCallback = callback;
    }

    void setNativeRemoveConnectionCallback(long callback) {
        nativeRemoveConnectionCallback = callback;
    }

    void close() {
        // This only notifies the peer; local callbacks and the accepting flag stay as they are.
        sendClose();
    }

    /** Local endpoint handed back to the remote acceptor. */
    IConnection localEndpoint() {
        return local;
    }

    void attachRemote(int connectionId, IConnection remote) {
        peer = new Peer(connectionId, Objects.requireNonNull(remote));
    }

    boolean sendMessage(byte[] frame) {
        // The peer is read once, so a detach running at the same time cannot clear it half-way
        // through the call.
        Peer remote = peer;
        if (remote == null) {
            return false;
        }
        try {
            remote.endpoint.sendRecvMessage(remote.connectionId, frame);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    boolean sendFd(int duplicateFd, byte[] confirmationPayload) {
        Peer remote = peer;
        if (remote == null) {
            return false;
        }
        // A negative descriptor sends only the confirmation payload, with a null descriptor.
        if (duplicateFd < 0) {
            try {
                remote.endpoint.sendRecvFd(
                        remote.connectionId,
                        null,
                        confirmationPayload
                );
                return true;
            } catch (RemoteException e) {
                return false;
            }
        }
        // The caller hands the descriptor over; adoptFd takes ownership, and try-with-resources
        // closes it once the send returns, whether it succeeded or failed.
        try (ParcelFileDescriptor owned = ParcelFileDescriptor.adoptFd(duplicateFd)) {
            remote.endpoint.sendRecvFd(
                    remote.connectionId,
                    owned,
                    confirmationPayload
            );
            return true;
        } catch (IOException | RemoteException e) {
            return false;
        }
    }

    boolean sendClose() {
        Peer remote = peer;
        if (remote == null) {
            return false;
        }
        try {
            remote.endpoint.sendRecvClose(remote.connectionId);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    private static native void nativeDispatchMessage(
            long callback,
            long connHandle,
            int connectionId,
            byte[] payload
    );

    static {
        // The native library loads when the class is initialised; if loading fails, the first use
        // of the class throws.
        System.loadLibrary("ar_glass_lib_3dof");
    }
}
