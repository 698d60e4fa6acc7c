package com.nortevo.arctrl.arglasslib3dof;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Acceptor route for @nrservice_data; delegates incoming messages to native code.
 */
final class X1BinderDataRoute implements X1BinderAcceptorService.Route {
  static {
    System.loadLibrary("ar_glass_lib_3dof");
  }

  private final int handheldType;
  private final ConcurrentHashMap<Integer, X1BinderConnection> connections =
      new ConcurrentHashMap<>();

  X1BinderDataRoute(int handheldType) {
    // Only 1 or 2 is accepted; it selects the native post-connection messages.
    if (handheldType != 1 && handheldType != 2) {
      throw new IllegalArgumentException("handheld_type must be 1 or 2");
    }
    this.handheldType = handheldType;
  }

  @Override
  public void preNewConnection(int connectionId, X1BinderConnection connection) {
    // Stored before the connection goes live so onMessage can find it; a repeated connection id
    // replaces the earlier entry.
    connections.put(connectionId, connection);
  }

  @Override
  public void postNewConnection(int connectionId, X1BinderConnection connection) {
    // Only the first two messages are sent, in order; a shorter array throws.
    byte[][] messages = nativePostMessages(handheldType);
    connection.sendMessage(messages[0]);
    connection.sendMessage(messages[1]);
  }

  @Override
  public void onMessage(int connectionId, byte[] message) {
    X1BinderConnection connection = connections.get(connectionId);
    // A connection id never stored or already closed fails loudly.
    if (connection == null) {
      throw new IllegalStateException("@nrservice_data connection is missing");
    }
    nativeOnMessage(connectionId, message, connection);
  }

  @Override
  public void onFd(int connectionId, int fd, byte[] message) {
    throw new UnsupportedOperationException("@nrservice_data FD receive is not translated");
  }

  @Override
  public void onClose(int connectionId) {
    connections.remove(connectionId);
  }

  private static native byte[][] nativePostMessages(int handheldType);
  private static native void nativeOnMessage(int connectionId, byte[] message, X1BinderConnection connection);
}
