/*
 * Binds to X1BinderAcceptorService and runs a connect-or-accept handshake for one named server,
 * handing the finished X1BinderConnection to a Listener. connect clears the closing flag, re-arms
 * the connection and binds. When the bind completes, the ServiceConnection sends the UTF-8 server
 * name, id 0, the connection's local endpoint and a callback stub; the stub attaches the remote
 * peer and reports success. disconnect sets closing, unbinds, waits for the callback thread to go
 * idle and then detaches the native receiver.
 */
package com.nortevo.arctrl.arglasslib3dof;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One client connection. The two external clients are @nrservice_data and
 * @nrservice_f.
 */
final class X1BinderConnector {
  interface Listener {
    void onConnected(X1BinderConnection connection);
    void onConnectFailed();
  }

  private final X1BinderConnection connection;
  private final byte[] serverName;
  private final Listener listener;
  private boolean bound;
  private ExecutorService executor;
  /**
   * Volatile because disconnect writes it on the caller's thread while onServiceConnected reads it
   * on the binding callback thread.
   */
  private volatile boolean closing;

  X1BinderConnector(String serviceName, X1BinderConnection.Receiver receiver, Listener listener) {
    this.serverName = Objects.requireNonNull(serviceName).getBytes(StandardCharsets.UTF_8);
    this.connection = new X1BinderConnection(receiver);
    this.listener = Objects.requireNonNull(listener);
  }

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder raw) {
      // A bind that completes after disconnect has started does no handshake.
      if (closing) return;
      IConnectorOrAcceptor acceptor = IConnectorOrAcceptor.Stub.asInterface(raw);
      IConnectorOrAcceptor callback = new IConnectorOrAcceptor.Stub() {
        @Override
        public boolean connectOrAccept(byte[] from, int connectionId, IConnection peer,
                                       IConnectorOrAcceptor connectorCallback) {
          // The peer is attached before the listener runs, so the listener always gets a
          // connection whose remote side is set.
          connection.attachRemote(connectionId, peer);
          listener.onConnected(connection);
          return true;
        }
      };
      try {
        // A false reply counts as a failure, the same as a RemoteException; nothing retries.
        if (!acceptor.connectOrAccept(serverName, 0, connection.localEndpoint(), callback)) {
          listener.onConnectFailed();
        }
      } catch (RemoteException failure) {
        listener.onConnectFailed();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  boolean connect(Context context) {
    Intent intent = new Intent(context, X1BinderAcceptorService.class);
    closing = false;
    // The one connection object is reused across connect calls, so it is re-armed before every
    // bind.
    connection.acceptAgain();
    // From API 29, callbacks run on one worker thread, created again after each disconnect.
    if (Build.VERSION.SDK_INT >= 29) {
      // An executor that a previous disconnect shut down is replaced here.
      if (executor == null || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
      bound = context.bindService(intent, Context.BIND_AUTO_CREATE, executor, serviceConnection);
    } else {
      bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // When this is false no callback will arrive, and bound stays false so disconnect skips
    // unbindService.
    return bound;
  }

  void disconnect(Context context) {
    closing = true;
    if (bound) {
      context.unbindService(serviceConnection);
      bound = false;
    }
    if (executor != null) {
      try {
        // The single-thread executor runs tasks in order, so waiting on this empty task means any
        // callback already queued has finished before the native receiver is detached.
        executor.submit(() -> {}).get();
      } catch (InterruptedException failure) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException("X1 connector shutdown interrupted", failure);
      } catch (ExecutionException failure) {
        throw new IllegalStateException("X1 connector shutdown failed", failure.getCause());
      } finally {
        // Runs even on failure, so the next connect always creates a fresh executor.
        executor.shutdown();
      }
    }
    connection.detachNativeReceiver();
  }
}
