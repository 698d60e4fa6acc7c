/*
 * A process-wide registry that maps selector strings to Route handlers and accepts incoming Binder
 * connections on their behalf. startListening and stopListening keep a count of listeners, so the
 * service starts on the first call and stops when the count falls back to 0. For each incoming
 * request, connectOrAccept decodes the selector and looks up its route. It then creates an
 * X1BinderConnection, stores it under a new local id, and calls preNewConnection. Next it replies
 * to the caller's acceptor with the local endpoint, and finally calls postNewConnection. All of
 * this state is static, so every instance of the service shares it.
 */
package com.nortevo.arctrl.arglasslib3dof;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binder acceptor service that hands each incoming XREAL One connection to the
 * route registered for its selector.
 */
public final class X1BinderAcceptorService extends Service {
    /**
     * preNewConnection runs before the reply to the remote acceptor, and postNewConnection runs
     * after it.
     */
    interface Route {
        void preNewConnection(int connectionId, X1BinderConnection connection);
        void postNewConnection(int connectionId, X1BinderConnection connection);
        void onMessage(int connectionId, byte[] message);
        void onFd(int connectionId, int fd, byte[] confirmation);
        void onClose(int connectionId);
    }

    private static final AtomicInteger listening = new AtomicInteger();
    /**
     * Because incrementAndGet is used, the first local id handed out is 1.
     */
    private static final AtomicInteger nextConnectionId = new AtomicInteger();
    private static final ConcurrentHashMap<String, Route> routes =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, X1BinderConnection> connections =
            new ConcurrentHashMap<>();

    /**
     * Registering an action that is already present replaces the earlier route.
     */
    static void registerRoute(String action, Route route) {
        routes.put(
                Objects.requireNonNull(action),
                Objects.requireNonNull(route)
        );
    }

    static void unregisterRoute(String action) {
        routes.remove(action);
    }

    static void startListening(Context context, int flags) {
        // Only the background acceptor mode (bit 0) is supported.
        if ((flags & 1) == 0) {
            throw new UnsupportedOperationException(
                    "foreground Acceptor is not on the One path"
            );
        }
        // Only the call that moves the count from 0 to 1 starts the service; two calls in a row
        // start it once.
        if (listening.getAndIncrement() == 0) {
            context.startService(new Intent(context, X1BinderAcceptorService.class));
        }
    }

    static void stopListening(Context context) {
        if (listening.decrementAndGet() == 0) {
            context.stopService(new Intent(context, X1BinderAcceptorService.class));
        }
    }

    private final IConnectorOrAcceptor.Stub binder = new IConnectorOrAcceptor.Stub() {
        @Override
        public boolean connectOrAccept(
                byte[] selector,
                int remoteConnectionId,
                IConnection remote,
                final IConnectorOrAcceptor acceptor
        ) throws RemoteException {
            // Accept only while listening, with a complete request for a registered selector.
            if (listening.get() <= 0 || selector == null || remote == null
                    || acceptor == null) {
                return false;
            }
            // The selector bytes are decoded as UTF-8 and must match a registered action string
            // exactly.
            Route route = routes.get(new String(selector, StandardCharsets.UTF_8));
            if (route == null) {
                return false;
            }

            int localConnectionId = nextConnectionId.incrementAndGet();
            X1BinderConnection connection = new X1BinderConnection(
                    new X1BinderConnection.Receiver() {
                        @Override
                        public void onMessage(int remoteId, byte[] payload) {
                            route.onMessage(remoteId, payload);
                        }

                        @Override
                        public void onFd(int remoteId, int fd, byte[] payload) {
                            route.onFd(remoteId, fd, payload);
                        }

                        @Override
                        public void onClose(int remoteId) {
                            connections.remove(remoteId);
                            route.onClose(remoteId);
                        }
                    }
            );
            // The remote is attached before the reply, so the route can already send on the
            // connection from preNewConnection.
            connection.attachRemote(remoteConnectionId, remote);
            connections.put(localConnectionId, connection);
            try {
                route.preNewConnection(localConnectionId, connection);
                // The reply carries only the local id and endpoint, with a null selector and a
                // null acceptor, which completes the exchange.
                acceptor.connectOrAccept(
                        null,
                        localConnectionId,
                        connection.localEndpoint(),
                        null
                );
                route.postNewConnection(localConnectionId, connection);
            } catch (Throwable e) {
                // The two-argument remove drops the entry only if it still holds this connection,
                // and the error then reaches the Binder caller.
                connections.remove(localConnectionId, connection);
                throw e;
            }
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
