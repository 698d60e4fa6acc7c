/*
 * Owns the two process-wide client connectors, one for @nrservice_data (family 0) and one for
 * @nrservice_f (family 1), and starts or stops them together under the class lock. Each
 * connector's Listener passes a successful connection to native code with its family number and
 * only logs failures. Each Receiver throws on messages and FDs and only logs closes. stop
 * disconnects both connectors and then notifies native code.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.content.Context;
import android.util.Log;

/** Starts the @nrservice_data and @nrservice_f client connectors. */
final class X1DefaultClients {
  private static final String TAG = "X1DefaultClients";
  private static X1BinderConnector data;
  private static X1BinderConnector feature;

  private X1DefaultClients() {
  }

  static synchronized boolean start(Context context) {
    // The fields are only set together after both binds succeed, so a second start returns true
    // without binding again.
    if (data != null || feature != null) return true;
    // The application context is used for every bind, so stop passes the same context to
    // unbindService even when callers pass different ones.
    Context applicationContext = context.getApplicationContext();
    X1BinderConnector nextData = connector("@nrservice_data", 0);
    X1BinderConnector nextFeature = connector("@nrservice_f", 1);
    if (!nextData.connect(applicationContext)) return false;
    if (!nextFeature.connect(applicationContext)) {
      // If the second bind fails, the first is undone and the fields stay null, so start can
      // simply be called again.
      nextData.disconnect(applicationContext);
      return false;
    }
    data = nextData;
    feature = nextFeature;
    return true;
  }

  static synchronized void stop(Context context) {
    Context applicationContext = context.getApplicationContext();
    if (data != null) data.disconnect(applicationContext);
    if (feature != null) feature.disconnect(applicationContext);
    // This is called even when nothing was started.
    nativeDisconnected();
    data = null;
    feature = null;
  }

  private static X1BinderConnector connector(final String route, final int family) {
    return new X1BinderConnector(route, receiver(route), new X1BinderConnector.Listener() {
      @Override
      public void onConnected(X1BinderConnection connection) {
        // The family number tells native code which connector this is: 0 for data, 1 for feature.
        nativeConnected(family, connection);
      }

      @Override
      public void onConnectFailed() {
        Log.e(TAG, route + " connect failed");
      }
    });
  }

  private static X1BinderConnection.Receiver receiver(final String route) {
    return new X1BinderConnection.Receiver() {
      @Override
      public void onMessage(int connectionId, byte[] message) {
        throw new IllegalStateException(route + " message before native owner install");
      }

      @Override
      public void onFd(int connectionId, int fd, byte[] message) {
        throw new UnsupportedOperationException(route + " FD receive is untranslated");
      }

      @Override
      public void onClose(int connectionId) {
        Log.i(TAG, route + " closed id=" + connectionId);
      }
    };
  }

  private static native void nativeConnected(int family, X1BinderConnection connection);
  private static native void nativeDisconnected();
}
