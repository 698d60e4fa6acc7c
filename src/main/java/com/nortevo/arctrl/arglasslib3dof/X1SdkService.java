/*
 * Bound service that brings up the control stack. The first onBind starts one background thread,
 * which starts the native queue, registers four named Binder routes, listens once per route and
 * starts the native control stage. That thread then broadcasts ACTION_READY with any error.
 * onDestroy sets stopping, cancels the native startup and interrupts the thread, then, under the
 * same lock, clears the routes, stops both native stages and broadcasts ACTION_STOPPED.
 * lifecycleLock keeps startup and teardown from overlapping, and stopping suppresses broadcasts
 * once teardown has begun.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.nortevo.arglass.OneUsbNetwork;

public final class X1SdkService extends Service {
  private static final String TAG = "X1SdkService";
  static final String ACTION_CONTROL = "com.nortevo.arctrl.arglasslib3dof.X1_CONTROL_ACTION";
  static final String ACTION_READY = "com.nortevo.arctrl.arglasslib3dof.X1_SERVICE_READY";
  static final String ACTION_STOPPED = "com.nortevo.arctrl.arglasslib3dof.X1_SERVICE_STOPPED";
  static final String EXTRA_APPLY_ONE_SCREEN_DEFAULTS = "applyOneScreenDefaults";
  static final String EXTRA_ERROR = "error";
  static final String EXTRA_REQUIRE_DP_INPUT_READBACK = "requireDpInputReadback";
  private static final String DATA = "@nrservice_data";
  private static final String DATA_S = "@nrservice_data_s";
  private static final String FEATURE = "@nrservice_f";
  private static final String LOG = "@nrservice_l";
  /**
   * One startListening call is made per entry, four in all.
   */
  private static final String[] LISTEN_ORDER;

  static {
    // The library is loaded in the static block, before any native method of this class can run.
    System.loadLibrary("ar_glass_lib_3dof");
    LISTEN_ORDER = new String[] {
        DATA,
        DATA_S,
        FEATURE,
        LOG
    };
  }

  /**
   * Every client gets this same Binder from onBind; it defines no methods of its own.
   */
  private final IBinder readyBinder = new Binder();
  private final Object lifecycleLock = new Object();
  private volatile boolean stopping;
  private Thread startupThread;
  /**
   * Counts the startListening calls that returned, so clearRoutes undoes exactly that many, even
   * after a startup that failed partway.
   */
  private int listeningCount;

  private void startStack(boolean applyOneScreenDefaults, boolean requireDpInputReadback) {
    String error = null;
    synchronized (lifecycleLock) {
      try {
        // Skips startup if onDestroy has already begun; onDestroy then does the cleanup under the
        // lock.
        if (stopping) return;
        startRoutesAndControl(applyOneScreenDefaults, requireDpInputReadback);
        if (stopping) return;
      } catch (RuntimeException failure) {
        // After any RuntimeException, partial startup is undone in reverse order (routes, control
        // stage, queue). The message becomes EXTRA_ERROR.
        error = failure.toString();
        Log.e(TAG, "One service startup failed", failure);
        clearRoutes();
        nativeStopOneControlStage();
        nativeStopSdkSingleQueue();
      }
    }
    // ACTION_READY is sent on both success and failure; EXTRA_ERROR is null on success.
    if (!stopping) {
      sendBroadcast(new Intent(ACTION_READY).setPackage(getPackageName()).putExtra(EXTRA_ERROR, error));
    }
  }

  // --- One control service and Binder routes ---

  private native void nativeBeginOneControlLifetime();
  private static native void nativeStartSdkSingleQueue();
  private static native void nativeStopSdkSingleQueue();
  private static native String nativeStartOneControlStage(boolean applyOneScreenDefaults, boolean requireDpInputReadback);
  private static native void nativeStopOneControlStage();
  private static native void nativeCancelOneControlStartup();

  /**
   * Accepts connections without doing anything but throws on any message or FD.
   */
  private static final class FeatureRoute implements X1BinderAcceptorService.Route {
    @Override
    public void preNewConnection(int connectionId, X1BinderConnection connection) {
    }

    @Override
    public void postNewConnection(int connectionId, X1BinderConnection connection) {
    }

    @Override
    public void onMessage(int connectionId, byte[] message) {
      throw new UnsupportedOperationException("@nrservice_f receive is not translated");
    }

    @Override
    public void onFd(int connectionId, int fd, byte[] message) {
      throw new UnsupportedOperationException("@nrservice_f FD receive is not translated");
    }

    @Override
    public void onClose(int connectionId) {
    }
  }

  /**
   * Refuses every new connection by throwing from both connection hooks; only onClose is a no-op.
   */
  private static final class UnsupportedRoute implements X1BinderAcceptorService.Route {
    private final String name;

    UnsupportedRoute(String name) {
      this.name = name;
    }

    @Override
    public void preNewConnection(int connectionId, X1BinderConnection connection) {
      throw new UnsupportedOperationException(name + " owner is not translated");
    }

    @Override
    public void postNewConnection(int connectionId, X1BinderConnection connection) {
      throw new UnsupportedOperationException(name + " owner is not translated");
    }

    @Override
    public void onMessage(int connectionId, byte[] message) {
      throw new UnsupportedOperationException(name + " receive is not translated");
    }

    @Override
    public void onFd(int connectionId, int fd, byte[] message) {
      throw new UnsupportedOperationException(name + " FD receive is not translated");
    }

    @Override
    public void onClose(int connectionId) {
    }
  }

  private void startRoutesAndControl(boolean applyOneScreenDefaults, boolean requireDpInputReadback) {
    nativeStartSdkSingleQueue();
    X1BinderAcceptorService.registerRoute(FEATURE, new FeatureRoute());
    // X1BinderDataRoute accepts only 1 or 2 as its handheld type; 2 is passed here.
    X1BinderAcceptorService.registerRoute(DATA, new X1BinderDataRoute(2));
    X1BinderAcceptorService.registerRoute(DATA_S, new UnsupportedRoute(DATA_S));
    X1BinderAcceptorService.registerRoute(LOG, new UnsupportedRoute(LOG));
    for (String name : LISTEN_ORDER) {
      // The count is raised right after each call, so an exception on a later call leaves an exact
      // count for clearRoutes.
      X1BinderAcceptorService.startListening(this, 1);
      listeningCount++;
    }
    // Native code returns null on success. Otherwise it returns a message, which is thrown so
    // startStack tears everything down.
    String error = nativeStartOneControlStage(applyOneScreenDefaults, requireDpInputReadback);
    if (error != null) {
      throw new IllegalStateException(error);
    }
    Log.i(TAG, "One service control and Binder routes ready");
  }

  private void clearRoutes() {
    // Calls stopListening once per recorded startListening call.
    while (listeningCount > 0) {
      listeningCount--;
      X1BinderAcceptorService.stopListening(this);
    }
    // Unregister in reverse registration order.
    X1BinderAcceptorService.unregisterRoute(LOG);
    X1BinderAcceptorService.unregisterRoute(DATA_S);
    X1BinderAcceptorService.unregisterRoute(DATA);
    X1BinderAcceptorService.unregisterRoute(FEATURE);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Runs once per service instance, before any onBind can start the stack.
    nativeBeginOneControlLifetime();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // getStringExtra yields null when the extra is absent, which clears the broker setting.
      OneUsbNetwork.configureProcess(intent.getStringExtra("one_usb_broker"));
    }
    // Starts that carry the broker extra are not restarted by the system. Other starts, including
    // the null intent of a sticky restart, are sticky.
    if (intent != null && intent.hasExtra("one_usb_broker")) {
      return START_NOT_STICKY;
    }
    return START_STICKY;
  }

  // Invoked from native code.
  private void onControlAction(int type, int parameter1, int parameter2, long eventTime) {
    // Actions that arrive after teardown begins are dropped.
    if (stopping) return;
    Log.i(TAG, "Control action type=" + type + " parameter1=" + parameter1
        + " parameter2=" + parameter2);
    // The literal matches ACTION_CONTROL, and eventTime travels under the key "eventTimeOffset".
    sendBroadcast(new Intent("com.nortevo.arctrl.arglasslib3dof.X1_CONTROL_ACTION")
        .setPackage(getPackageName())
        .putExtra("type", type)
        .putExtra("parameter1", parameter1)
        .putExtra("parameter2", parameter2)
        .putExtra("eventTimeOffset", eventTime));
  }

  @Override
  public IBinder onBind(Intent intent) {
    OneUsbNetwork.configureProcess(intent.getStringExtra("one_usb_broker"));
    synchronized (lifecycleLock) {
      // startupThread is never reset, so startup runs at most once per service instance; later
      // binds just return readyBinder.
      if (startupThread == null) {
        final boolean applyOneScreenDefaults = intent.getBooleanExtra(EXTRA_APPLY_ONE_SCREEN_DEFAULTS, true);
        // Both options default to true when the extra is absent.
        final boolean requireDpInputReadback = intent.getBooleanExtra(EXTRA_REQUIRE_DP_INPUT_READBACK, true);
        startupThread = new Thread(() -> startStack(applyOneScreenDefaults, requireDpInputReadback),
            "XREAL-SDK31-Service");
        startupThread.start();
      }
    }
    return readyBinder;
  }

  @Override
  public void onDestroy() {
    stopping = true;
    // The cancel and interrupt happen before taking lifecycleLock, which the startup thread holds
    // for all of its work, so a startup in progress can be cut short instead of waited out.
    nativeCancelOneControlStartup();
    if (startupThread != null) {
      startupThread.interrupt();
    }
    synchronized (lifecycleLock) {
      // Runs whether startup succeeded, failed or never ran; with a count of zero, clearRoutes
      // only unregisters.
      clearRoutes();
      nativeStopOneControlStage();
      nativeStopSdkSingleQueue();
    }
    // Clears the process-wide broker setting made in onStartCommand or onBind.
    OneUsbNetwork.configureProcess(null);
    sendBroadcast(new Intent(ACTION_STOPPED).setPackage(getPackageName()));
    super.onDestroy();
  }
}
