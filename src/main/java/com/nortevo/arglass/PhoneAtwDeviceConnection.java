/*
 * Connects to one USB glasses device and runs its tracking session. Startup goes through a
 * discovery scan, Android runtime permissions and USB permission. It then either opens a phone-ATW
 * or capture session, which feeds IMU, pose and VSync samples to the Consumer, or hands the device
 * to a cooperative runtime. Public entry points are synchronized and queue blocking work on a
 * single-thread control executor, so startup, display changes, VSync checks, display controls and
 * shutdown run in submission order. Listener callbacks are posted to the callbacks executor and
 * skipped once the volatile closed flag is set. Failures go through fail, which records
 * diagnostics and notifies the listener.
 */
package com.nortevo.arglass;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the ATW consumer and one discovered USB glasses device. Lifecycle work runs serially on a
 * single control thread; listener callbacks are delivered on the callback executor.
 */
public final class PhoneAtwDeviceConnection implements AutoCloseable {
  /**
   * Receives the session configuration and sample streams. The display-VSync, fused-pose and
   * vendor-raw entry points throw IllegalArgumentException by default, so a consumer must override
   * each stream its session delivers. validate is called only when the selected mode is PHONE_ATW.
   */
  public interface Consumer {
    void validate(GlassesModel model);

    void initialize(PhoneAtwConfiguration configuration);

    /**
     * Blocks the control thread in cooperative mode until output has started. When it returns,
     * cooperativeRuntime.onOutputStarted runs, provided the connection is still open. Other
     * control tasks wait behind it.
     */
    default void awaitOutputStarted() throws Exception {}

    /**
     * Blocks a control task during single-buffer verification. Throwing stops samples, releases
     * input, closes the session and fails the connection.
     */
    default void awaitDisplayVsync() throws Exception {}

    /**
     * By default a profile change is treated as a fresh initialize with the new configuration.
     */
    default void reconfigureDisplay(PhoneAtwConfiguration configuration) {
      initialize(configuration);
    }

    /**
     * Runs on the control thread after the listener has prepared the new profile and before the
     * session switches. Throwing aborts the switch, fails the returned stage and reports failure.
     */
    default void validateDisplayModeChange(GlassesDisplayProfile profile) {}

    void accept(ImuSample sample, ImuCalibrationData calibration);

    default void acceptDisplayVsync(DisplayVsyncSample sample) {
      throw new IllegalArgumentException(
          "This consumer does not accept device display VSync");
    }

    default void acceptDevicePose(DevicePoseSample sample) {
      throw new IllegalArgumentException(
          "This consumer does not accept fused device pose");
    }

    default void acceptVendorRaw(
        VendorRawImuSample sample, ImuCalibrationData calibration) {
      throw new IllegalArgumentException(
          "This consumer requires qualified SI or vendor-report input");
    }

    /**
     * Called from closeAsync on the caller's thread before the close task is queued. It can
     * therefore run while the control thread is still inside a blocking start step.
     */
    default void cancelPendingStart() {}

    /**
     * Called from closeInput after samples stop and before the session closes. The VSync-failure
     * path calls it as well.
     */
    default void releaseInput() {}
  }

  /** Selects the tracking mode for a device model before its session is opened. */
  public interface ModeSelector {
    /**
     * Called once per open on the caller's thread. The result is stored in trackingMode, and every
     * later control task branches on it.
     */
    TrackingMode select(GlassesModel model);
  }

  public enum TrackingMode {
    PHONE_ATW,
    DEVICE_COOPERATIVE
  }

  /**
   * Each callback is posted to the callbacks executor and dropped if the connection has closed by
   * the time it runs. By default, missing permissions are turned into a failed() report with the
   * names joined by commas.
   */
  public interface Listener {
    default void runtimePermissionsRequired(List<String> permissions) {
      failed(
          "眼镜 USB 授权前需要 Android 权限："
              + String.join(", ", permissions));
    }

    /**
     * Gets a null display in cooperative mode. In phone-ATW mode it gets the session display, and
     * it is called again after each successful profile switch.
     */
    void ready(GlassesDisplayProfile display);

    /**
     * Runs on the callbacks executor while the control thread waits up to three seconds for it.
     * Throwing or overrunning fails the startup or the switch.
     */
    default void prepareDisplay(GlassesDisplayProfile display) {}

    void failed(String reason);

    /**
     * Receives the detach TRANSPORT_ERROR from the discovery listener and every event published by
     * the cooperative runtime.
     */
    default void deviceEvent(GlassesDeviceEvent event) {}

    /**
     * Fires after cooperative output has started, and whenever the cooperative runtime reports
     * that an event changed the display settings.
     */
    default void displaySettingsChanged() {}
  }

  private final Context context;
  private final Executor callbacks;
  private final Consumer consumer;
  private final Listener listener;
  private final boolean captureOnly;
  private final boolean singleBuffer;
  private final boolean lowPersistence;
  private final ModeSelector modeSelector;
  /**
   * Written in open under the object lock and read from control tasks, callbacks and
   * getTrackingMode. It stays PHONE_ATW until a device opens.
   */
  private volatile TrackingMode trackingMode = TrackingMode.PHONE_ATW;
  private final CooperativeDeviceRuntime cooperativeRuntime;
  private final ArGlassesManager discovery;
  /**
   * Serializes all session work. After closeAsync shuts it down, execute rejects new tasks with
   * RejectedExecutionException.
   */
  private final ExecutorService control = Executors.newSingleThreadExecutor();
  /**
   * Shared by every closeAsync call. It completes only when the queued close task finishes.
   */
  private final CompletableFuture<Void> closeCompletion = new CompletableFuture<>();
  /**
   * Never reset, so a connection reports at most one detach.
   */
  private final AtomicBoolean detachReported = new AtomicBoolean();
  private volatile boolean closed;
  /**
   * Set by open and never cleared. Later start and open calls return early, so a connection opens
   * at most one device.
   */
  private boolean opening;
  /**
   * Set before the startup task is queued. The discovery listener compares connection ids against
   * it.
   */
  private volatile ConnectedGlasses connectedDevice;
  private volatile PhoneAtwSession session;
  /**
   * Read and written only by control-thread tasks. Startup, a display switch or a VSync failure
   * toggles it, and changeRunningDisplay refuses to act while it is false.
   */
  private boolean inputRunning;
  /**
   * Read by the startup task and passed to PhoneAtwSession.open. The guard in setStereoOutput
   * fixes it once opening begins.
   */
  private boolean stereoOutput;

  /** Must be chosen before start; rejected once a device is opening, attached or closed. */
  public synchronized void setStereoOutput(boolean stereoOutput) {
    // Any of these states means the startup task may already have read the value.
    if (connectedDevice != null || opening || closed) {
      throw new IllegalStateException("Select stereo output before start");
    }
    this.stereoOutput = stereoOutput;
  }

  public PhoneAtwDeviceConnection(
      Context context, Executor callbacks, Consumer consumer, Listener listener) {
    this(context, callbacks, consumer, listener, false);
  }

  public PhoneAtwDeviceConnection(
      Context context,
      Executor callbacks,
      Consumer consumer,
      Listener listener,
      boolean captureOnly) {
    // The selector always returns PHONE_ATW and there is no cooperative runtime, so cooperative
    // mode can never be selected through this constructor.
    this(context, callbacks, consumer, listener, captureOnly, model -> TrackingMode.PHONE_ATW,
        null);
  }

  public PhoneAtwDeviceConnection(
      Context context,
      Executor callbacks,
      Consumer consumer,
      Listener listener,
      boolean captureOnly,
      ModeSelector modeSelector,
      CooperativeDeviceRuntime cooperativeRuntime) {
    // This overload enables single buffering, which also turns on the VSync verification after
    // ready.
    this(
        context,
        callbacks,
        consumer,
        listener,
        captureOnly,
        modeSelector,
        cooperativeRuntime,
        true);
  }

  public PhoneAtwDeviceConnection(
      Context context,
      Executor callbacks,
      Consumer consumer,
      Listener listener,
      boolean captureOnly,
      ModeSelector modeSelector,
      CooperativeDeviceRuntime cooperativeRuntime,
      boolean singleBuffer) {
    // Low persistence defaults to off.
    this(context, callbacks, consumer, listener, captureOnly, modeSelector, cooperativeRuntime,
        singleBuffer, false);
  }

  public PhoneAtwDeviceConnection(
      Context context,
      Executor callbacks,
      Consumer consumer,
      Listener listener,
      boolean captureOnly,
      ModeSelector modeSelector,
      CooperativeDeviceRuntime cooperativeRuntime,
      boolean singleBuffer,
      boolean lowPersistence) {
    // Keeps the application context, which outlives the calling component. It is shared by
    // discovery, sessions and diagnostics.
    this.context = context.getApplicationContext();
    this.callbacks = callbacks;
    this.consumer = consumer;
    this.listener = listener;
    this.captureOnly = captureOnly;
    this.singleBuffer = singleBuffer;
    this.lowPersistence = lowPersistence;
    // modeSelector is required. cooperativeRuntime may be null, in which case open rejects
    // DEVICE_COOPERATIVE.
    this.modeSelector = Objects.requireNonNull(modeSelector);
    this.cooperativeRuntime = cooperativeRuntime;
    this.discovery =
        new ArGlassesManager(
            this.context,
            callbacks,
            new ArGlassesListener() {
              @Override
              public void onDevicesChanged(List<ConnectedGlasses> devices) {
                // Reads the volatile field once. Before a device is opening there is nothing to
                // watch.
                ConnectedGlasses current = connectedDevice;
                if (closed || current == null || detachReported.get()) return;
                boolean stillPresent = false;
                for (ConnectedGlasses candidate : devices) {
                  // Matches on connection id rather than object equality. For example, with
                  // current A, the list [A, B] keeps it present, while [B] after an unplug means
                  // it is absent.
                  if (candidate.getConnectionId().equals(current.getConnectionId())) {
                    stillPresent = true;
                    break;
                  }
                }
                // compareAndSet reports the detach once even if two change notifications race.
                if (!stillPresent
                    && detachReported.compareAndSet(false, true)) {
                  // Routed through publishEvent, so in cooperative mode the runtime also sees the
                  // transport error.
                  publishEvent(
                      new GlassesDeviceEvent(
                          GlassesDeviceEvent.Kind.TRANSPORT_ERROR,
                          0,
                          0,
                          null,
                          "眼镜 USB 已断开"));
                }
              }

              @Override
              public void onPermissionResult(ConnectedGlasses device, boolean granted) {
                // A grant goes straight to open, which re-checks opening and closed. A denial is
                // reported through fail.
                if (closed) return;
                if (granted) open(device);
                else fail("ar-glass-lib USB 权限被拒绝");
              }
            });
  }

  public synchronized void start() {
    if (closed || opening) return;
    List<ConnectedGlasses> devices = discovery.scan();
    // Exactly one recognized device is required. For example, zero or two devices fail with that
    // count in the message.
    if (devices.size() != 1) {
      fail("ar-glass-lib 需要恰好连接一副已识别眼镜，当前 " + devices.size());
      return;
    }
    start(devices.get(0));
  }

  public synchronized void start(ConnectedGlasses device) {
    Objects.requireNonNull(device);
    if (closed || opening) return;
    // Rescans so that a device picked from an earlier list but since unplugged fails instead of
    // opening.
    List<ConnectedGlasses> current = discovery.scan();
    if (current.stream().noneMatch(candidate -> candidate.equals(device))) {
      fail("Selected glasses are no longer attached");
      return;
    }
    List<String> missing = discovery.missingRuntimePermissions(device);
    // No USB permission is requested here and nothing is remembered, so start must be called again
    // once the permissions are granted.
    if (!missing.isEmpty()) {
      callbacks.execute(
          () -> {
            if (!closed) listener.runtimePermissionsRequired(missing);
          });
      return;
    }
    // With USB permission already held, the device opens at once. Otherwise the result arrives
    // later through onPermissionResult.
    if (discovery.hasPermission(device)) open(device);
    else discovery.requestPermission(device);
  }

  /**
   * Validation runs on the caller's thread under the lock. A rejected mode or model is reported
   * without touching the device or setting opening.
   */
  private synchronized void open(ConnectedGlasses device) {
    if (opening || closed) return;
    try {
      trackingMode = Objects.requireNonNull(modeSelector.select(device.getModel()));
      // Cooperative mode requires all four: a non-capture connection, a runtime, the model
      // capability and runtime support. Any one missing fails the open.
      if (trackingMode == TrackingMode.DEVICE_COOPERATIVE
          && (captureOnly
              || cooperativeRuntime == null
              || !device.getModel().getCapabilities().contains(
                  GlassesCapability.DEVICE_COOPERATIVE_TRACKING)
              || !cooperativeRuntime.supports(device.getModel()))) {
        throw new IllegalArgumentException(
            "Device cooperation requires a compatible backend and rendering session");
      }
      if (trackingMode == TrackingMode.PHONE_ATW) {
        consumer.validate(device.getModel());
      }
    } catch (IllegalArgumentException e) {
      fail(e.getMessage());
      return;
    }
    // Both fields are set before queuing, so a second start or a stereo change is refused while
    // the task waits.
    opening = true;
    connectedDevice = device;
    control.execute(
        () -> {
          try {
            // closeAsync may have run between queuing and execution.
            if (closed) return;
            // Device-cooperative mode hands the device to the cooperative runtime;
            // phone/capture mode opens its own session and display here.
            if (trackingMode == TrackingMode.DEVICE_COOPERATIVE) {
              cooperativeRuntime.start(
                  device,
                  this::publishEvent,
                  lowPersistence);
              // ready is posted with a null display before output starts, so listeners must handle
              // null in this mode.
              callbacks.execute(
                  () -> {
                    if (!closed) listener.ready(null);
                  });
              // While this blocks, queued control tasks such as cooperative device events and
              // display controls wait behind it.
              consumer.awaitOutputStarted();
              if (!closed) {
                cooperativeRuntime.onOutputStarted();
                callbacks.execute(
                    () -> {
                      if (!closed) listener.displaySettingsChanged();
                    });
              }
              return;
            }
            // Every sink callback drops data once closed. Vendor-raw samples reach the consumer
            // only in capture-only mode; otherwise they throw IllegalStateException back into the
            // session.
            PhoneAtwSink sink =
                new PhoneAtwSink() {
                  @Override
                  public void onStatus(String message) {
                    Log.i("Library3DoF", message);
                  }

                  @Override
                  public void onDevicePose(DevicePoseSample sample) {
                    if (!closed) consumer.acceptDevicePose(sample);
                  }

                  @Override
                  public void onDisplayVsync(DisplayVsyncSample sample) {
                    if (!closed) consumer.acceptDisplayVsync(sample);
                  }

                  @Override
                  public void onSample(ImuSample sample, ImuCalibrationData calibration) {
                    if (!closed) consumer.accept(sample, calibration);
                  }

                  @Override
                  public void onVendorRawSample(
                      VendorRawImuSample sample, ImuCalibrationData calibration) {
                    if (!closed && captureOnly) {
                      consumer.acceptVendorRaw(sample, calibration);
                    } else if (!closed) {
                      throw new IllegalStateException(
                          "Vendor RAW requires capture-only ownership");
                    }
                  }
                };
            // Capture mode opens without display options. The full session also receives the
            // buffering, persistence and stereo flags and a lambda that reads the closed flag.
            session =
                captureOnly
                    ? PhoneAtwSession.openForCapture(context, device, sink)
                    : PhoneAtwSession.open(
                        context, device, sink, singleBuffer, lowPersistence, stereoOutput,
                        () -> closed);
            PhoneAtwConfiguration configuration = session.getConfiguration();
            if (!captureOnly) {
              // The listener prepares the display before the consumer is initialized. Capture mode
              // skips the display entirely.
              prepareDisplay(configuration.getDisplay());
            }
            // closed is re-checked after each blocking step, so a close during display preparation
            // stops before the consumer is initialized.
            if (closed) return;
            consumer.initialize(configuration);
            if (closed) return;
            // Samples start only after the consumer is initialized. Marking input running
            // afterwards is what allows onResume and profile changes.
            session.startSamples();
            if (!captureOnly) {
              resetRunningInputDisplay("input-started");
              inputRunning = true;
            }
            callbacks.execute(
                () -> {
                  if (!closed) {
                    listener.ready(configuration.getDisplay());
                    // The VSync check is queued from the callbacks thread, after ready has been
                    // delivered.
                    if (singleBuffer && !captureOnly) scheduleDisplayVsyncVerification();
                  }
                });
          } catch (Exception e) {
            Log.e("Library3DoF", "Library session failed", e);
            ArGlassesDiagnostics.recordTrackingStatus(
                context, "startup failed model=" + device.getModel().getId() + " error=" + e);
            // Errors from closeInput are attached as suppressed, so the startup cause stays the
            // reported one.
            try {
              closeInput();
            } catch (RuntimeException closeError) {
              e.addSuppressed(closeError);
            }
            fail(e.toString());
          } finally {
            // If close arrived during startup, input is released here as well. closeInput
            // tolerates a null session.
            if (closed) closeInput();
          }
        });
  }

  public TrackingMode getTrackingMode() {
    return trackingMode;
  }

  /** The close contract used by both exceptional startup and session shutdown. */
  private void closeInput() {
    // Order: stop samples, release consumer input, then close and clear the session. The
    // cooperative runtime is closed only in cooperative mode.
    inputRunning = false;
    if (session != null) session.stopSamples();
    consumer.releaseInput();
    if (session != null) {
      session.close();
      session = null;
    }
    if (trackingMode == TrackingMode.DEVICE_COOPERATIVE) {
      cooperativeRuntime.close();
    }
  }

  private void prepareDisplay(GlassesDisplayProfile profile) throws Exception {
    // Hands work to the callbacks thread and blocks the control thread on the result.
    CompletableFuture<Void> prepared = new CompletableFuture<>();
    callbacks.execute(
        () -> {
          try {
            if (closed) {
              throw new IllegalStateException("Session closed before display preparation");
            }
            listener.prepareDisplay(profile);
            prepared.complete(null);
          } catch (Exception e) {
            prepared.completeExceptionally(e);
          }
        });
    // Throws TimeoutException after three seconds, or ExecutionException wrapping the listener's
    // error. For example, a listener taking five seconds fails startup through the catch in open.
    prepared.get(3, TimeUnit.SECONDS);
  }

  /**
   * Must run on the control thread with a live session. It throws when closed so callers abort.
   */
  private void resetRunningInputDisplay(String reason) {
    if (closed) {
      throw new IllegalStateException("Session closed before display reset");
    }
    Log.i(
        "Library3DoF",
        "display lifecycle " + reason + " native_input=initialized samples=admitted");
    session.onInputStarted();
  }

  /** Resets the running input display on the control thread after the host resumes. */
  public synchronized CompletionStage<Void> onResume() {
    // A null profile means only the running display is reset.
    return changeRunningDisplay(null);
  }

  /** Switches a running phone-ATW session to another display profile. */
  public synchronized CompletionStage<Void> changeDisplayProfile(GlassesDisplayProfile profile) {
    return changeRunningDisplay(Objects.requireNonNull(profile));
  }

  private CompletionStage<Void> changeRunningDisplay(GlassesDisplayProfile profile) {
    CompletableFuture<Void> completion = new CompletableFuture<>();
    if (closed) {
      completion.completeExceptionally(new IllegalStateException("Connection closed"));
      return completion;
    }
    control.execute(
        () -> {
          // In cooperative or capture mode, resume succeeds as a no-op while a profile change is
          // rejected.
          if (trackingMode == TrackingMode.DEVICE_COOPERATIVE || captureOnly) {
            if (profile == null) completion.complete(null);
            else
              completion.completeExceptionally(
                  new IllegalStateException("Phone mode switching requires phone ATW"));
            return;
          }
          // Fails if startup has not finished, a VSync failure stopped input, or the connection
          // closed.
          if (!inputRunning || session == null || closed) {
            completion.completeExceptionally(new IllegalStateException("Tracking input is not running"));
            return;
          }
          try {
            if (profile == null) {
              resetRunningInputDisplay("resume-running");
            } else {
              prepareDisplay(profile);
              consumer.validateDisplayModeChange(profile);
              // Cleared before the session changes, so any failure leaves input marked not running
              // and later resume calls fail.
              inputRunning = false;
              // The consumer is reconfigured with the new configuration before samples restart.
              PhoneAtwConfiguration configuration = session.changeDisplayProfile(profile);
              consumer.reconfigureDisplay(configuration);
              if (closed) {
                throw new IllegalStateException("Connection closed during mode switch");
              }
              session.startSamples();
              resetRunningInputDisplay("mode-switch-completed");
              inputRunning = true;
              callbacks.execute(
                  () -> {
                    if (!closed) listener.ready(configuration.getDisplay());
                  });
              // Single buffering re-verifies VSync for the new profile, queued behind this task.
              if (singleBuffer) {
                scheduleDisplayVsyncVerification();
              }
            }
            completion.complete(null);
          } catch (Exception e) {
            // Halt input on any failure, including ones during preparation.
            inputRunning = false;
            Log.e("Library3DoF", "Display lifecycle failed", e);
            completion.completeExceptionally(e);
            fail(e.toString());
          }
        });
    return completion;
  }

  /** Waits on the control thread for device display VSync; fails the connection if it never comes. */
  private synchronized void scheduleDisplayVsyncVerification() {
    // The lock is held, so closeAsync cannot shut the executor between this check and execute.
    if (closed) return;
    control.execute(
        () -> {
          if (closed) return;
          try {
            // Runs only in single-buffer phone-ATW mode. A failure therefore tears down the
            // session like closeInput but leaves any cooperative runtime alone.
            consumer.awaitDisplayVsync();
          } catch (Exception e) {
            Log.e("Library3DoF", "Device display VSync verification failed", e);
            inputRunning = false;
            if (session != null) {
              session.stopSamples();
              consumer.releaseInput();
              session.close();
              session = null;
            }
            fail(e.toString());
          }
        });
  }

  /**
   * Not synchronized, and called from the discovery listener and the cooperative runtime. In
   * cooperative mode the runtime first sees each event on the control thread, and a true result
   * triggers displaySettingsChanged.
   */
  private void publishEvent(GlassesDeviceEvent event) {
    if (closed) return;
    if (trackingMode == TrackingMode.DEVICE_COOPERATIVE) {
      try {
        control.execute(
            () -> {
              if (closed) return;
              if (cooperativeRuntime.onDeviceEvent(event)) {
                callbacks.execute(
                    () -> {
                      if (!closed) listener.displaySettingsChanged();
                    });
              }
            });
      } catch (RejectedExecutionException e) {
        // The control executor shut down after the closed check; the connection is closing.
        return;
      }
    }
    // Reached unless the executor rejected the task, in which case deviceEvent is skipped too.
    callbacks.execute(
        () -> {
          if (!closed) listener.deviceEvent(event);
        });
  }

  /**
   * Does not close anything; the owner must still call close. Diagnostics are recorded even after
   * close, but the listener is not notified.
   */
  private void fail(String reason) {
    ArGlassesDiagnostics.recordTrackingStatus(context, "connection failed: " + reason);
    callbacks.execute(
        () -> {
          if (!closed) listener.failed(reason);
        });
  }

  /**
   * Refreshes the gyroscope temperature calibration and reports whether it was accepted; on
   * failure the previous record is kept.
   */
  public synchronized void refreshGyroscopeTemperatureCalibration(
      java.util.function.Consumer<Boolean> completion) {
    // When already closed, it returns without ever invoking completion.
    Objects.requireNonNull(completion);
    if (closed) return;
    control.execute(
        () -> {
          boolean accepted = false;
          try {
            // With no session, in cooperative mode or before startup, the refresh reports false.
            if (!closed && session != null) {
              accepted = session.refreshGyroscopeTemperatureCalibration();
            }
          } catch (Exception e) {
            Log.e("Library3DoF", "Temperature calibration refresh failed; previous record retained", e);
          }
          // Copied into an effectively final local for the lambda.
          boolean completedRefresh = accepted;
          callbacks.execute(
              () -> {
                if (!closed) completion.accept(completedRefresh);
              });
        });
  }

  /**
   * Only cooperative mode exposes these controls. A null value reads the setting;
   * otherwise it is written and the returned value is passed back.
   */
  public synchronized CompletionStage<Float> displaySetting(
      XrealDisplaySetting setting, Float value) {
    // Only a cooperative runtime provides these controls. For example, a null value reads the
    // setting, while 0.5f writes it and returns the value the controls give back.
    return submitDisplayControl(
        () -> {
          XrealDisplayControls controls =
              trackingMode == TrackingMode.DEVICE_COOPERATIVE
                  ? cooperativeRuntime.displayControls()
                  : null;
          if (controls == null || !controls.getSettings().contains(setting)) {
            throw new IllegalStateException("Display setting is unavailable");
          }
          return value == null
              ? controls.read(setting)
              : controls.write(setting, value);
        });
  }

  /**
   * A lock-free read of the volatile fields.
   */
  public boolean hasIvrDisplayControls() {
    PhoneAtwSession active = session;
    return !closed && active != null && active.getHasIvrDisplayControls();
  }

  public synchronized CompletionStage<Integer> ivrDisplaySetting(
      IvrDisplaySetting setting, Integer value) {
    return submitDisplayControl(
        () -> {
          // Takes no mode check; whichever session is active handles the request.
          PhoneAtwSession active = session;
          if (active == null) throw new IllegalStateException("IVR display controls are unavailable");
          return active.ivrDisplaySetting(setting, value);
        });
  }

  /**
   * A closed connection gets an already failed stage. Otherwise the result and any error are
   * delivered on the callbacks executor, so dependent stages run there. Callers hold the lock, so
   * execute cannot be rejected here.
   */
  private <T> CompletionStage<T> submitDisplayControl(Callable<T> operation) {
    CompletableFuture<T> completion = new CompletableFuture<>();
    if (closed) {
      return CompletableFuture.failedFuture(new IllegalStateException("Glasses disconnected"));
    }
    control.execute(
        () -> {
          try {
            if (closed) throw new IllegalStateException("Glasses disconnected");
            T result = operation.call();
            callbacks.execute(() -> completion.complete(result));
          } catch (Exception e) {
            callbacks.execute(() -> completion.completeExceptionally(e));
          }
        });
    return completion;
  }

  /**
   * Idempotent. The cancel hooks run on the caller's thread to unblock startup. The close task
   * queues behind pending tasks, and shutdown still lets them finish.
   */
  public synchronized CompletionStage<Void> closeAsync() {
    if (closed) return closeCompletion;
    closed = true;
    consumer.cancelPendingStart();
    if (trackingMode == TrackingMode.DEVICE_COOPERATIVE) {
      cooperativeRuntime.cancelStartup();
    }
    control.execute(
        () -> {
          try {
            // discovery.close is attempted even when closeInput throws. The closeInput error is
            // reported unless discovery close also fails.
            closeInput();
          } catch (Throwable e) {
            try {
              discovery.close();
            } catch (Throwable closeError) {
              closeCompletion.completeExceptionally(closeError);
              return;
            }
            closeCompletion.completeExceptionally(e);
            return;
          }
          try {
            discovery.close();
          } catch (Throwable e) {
            closeCompletion.completeExceptionally(e);
            return;
          }
          closeCompletion.complete(null);
        });
    control.shutdown();
    return closeCompletion;
  }

  /**
   * Starts shutdown without waiting for it to finish.
   */
  @Override
  public void close() {
    closeAsync();
  }

  /**
   * Lifecycle: supports is checked in open, then start and onOutputStarted run on the control
   * thread, and onDeviceEvent runs there per event. cancelStartup comes from closeAsync, and close
   * from closeInput.
   */
  public interface CooperativeDeviceRuntime extends AutoCloseable {
    void start(ConnectedGlasses device, java.util.function.Consumer<GlassesDeviceEvent> listener)
        throws Exception;

    /**
     * By default the low-persistence flag is dropped.
     */
    default void start(
        ConnectedGlasses device,
        java.util.function.Consumer<GlassesDeviceEvent> listener,
        boolean lowPersistence)
        throws Exception {
      start(device, listener);
    }

    /**
     * Invoked only from closeAsync in cooperative mode, on the caller's thread.
     */
    void cancelStartup();

    default XrealDisplayControls displayControls() {
      return null;
    }

    /** Returns true when the event changed the display settings. */
    default boolean onDeviceEvent(GlassesDeviceEvent event) {
      return false;
    }

    /** Called once the consumer reports that output has started. */
    default void onOutputStarted() throws Exception {}

    /**
     * Checked in open before start, on the caller's thread.
     */
    boolean supports(GlassesModel model);

    /**
     * Declared without throws, so closeInput need not handle checked exceptions.
     */
    @Override
    void close();
  }
}
