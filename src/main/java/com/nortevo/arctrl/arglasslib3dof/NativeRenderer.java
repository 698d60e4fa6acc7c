/*
 * Owns one native renderer handle and feeds it device setup, IMU, pose and VSync input, display
 * surfaces and diagnostics, while handing out a NativeRendering for Java-side frame production.
 * The handle comes from nativeCreate in the constructor, and every native call passes it; most
 * methods skip or fail once close has zeroed it. Setup is ordered: graphics API, buffer mode and
 * grid observer mode must be chosen before initialize or initializeOne sets
 * deviceInitializationStarted, and Rendering needs inputReady. NativeRendering locks this object's
 * monitor too, and the blocking waits poll outside that lock so close, cancelPendingStart and
 * input calls can proceed meanwhile.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.nortevo.arglass.DevicePoseSample;
import com.nortevo.arglass.DisplayVsyncSample;
import com.nortevo.arglass.GlassesDisplayProfile;
import com.nortevo.arglass.GlassesModel;
import com.nortevo.arglass.ImuCalibrationData;
import com.nortevo.arglass.ImuMagneticCorrectionStage;
import com.nortevo.arglass.ImuSample;
import com.nortevo.arglass.PhoneAtwConfiguration;
import com.nortevo.arglass.tracking.RenderSession;
import com.nortevo.arglass.tracking.Rendering;

import java.util.Objects;

/** One native renderer and its device inputs. */
public final class NativeRenderer implements RenderSession {
    static {
        // Runs at class initialization, so the library is loaded before any instance or the static
        // timingCalibration can reach a native method.
        System.loadLibrary("ar_glass_lib_3dof");
    }

    /**
     * Passed to tracking input setup, which receives the application context rather than the
     * caller's.
     */
    private final Context applicationContext;
    /**
     * The caller's own context, used only for waiting on the display output.
     */
    private final Context outputContext;
    /**
     * Single Rendering for this session; it locks this renderer's monitor for its own state
     * changes.
     */
    private final NativeRendering rendering = new NativeRendering(this);
    /**
     * Zero means closed; `close` sets it last. It is volatile because `signalOneDpReady`,
     * `cancelOneStartup`, `recenter` and the output-wait predicates read it without
     * taking the monitor.
     */
    private volatile long handle;
    /**
     * Configuration from the last successful initialize or reconfigureDisplay; null means input is
     * not set up, and accept and acceptDevicePose then drop samples.
     */
    private PhoneAtwConfiguration inputConfiguration;
    /**
     * Set only for models that use neither the vendor report nor the device pose path; it is
     * closed whenever replaced or released.
     */
    private LibrarySensorCalibration librarySensorCalibration;
    /**
     * Set only for vendor-report models, so at most one of the two calibrations is non-null.
     */
    private LibraryReportCalibration libraryReportCalibration;
    /**
     * True once initialize or a successful initializeOne has set up input; renderingHandle
     * requires it.
     */
    private boolean inputReady;
    /**
     * Set by cancelPendingStart to break output waits; only releaseInput clears it, so until then
     * initialize and reconfigureDisplay refuse to continue.
     */
    private volatile boolean inputWaitCancelled;
    /**
     * Native code produces content in this mode, so rendering() and renderingHandle refuse, and
     * the producer-surface methods only work here.
     */
    private boolean gridObserver;
    /**
     * Set on entry to device initialization and never cleared, even by releaseInput, so the
     * pre-initialization setters stay locked for this renderer's lifetime.
     */
    private boolean deviceInitializationStarted;
    /**
     * Mirrors the last value given to nativeSetSingleBufferMode; initializeOne and
     * awaitDisplayVsync branch on it.
     */
    private boolean singleBuffer = true;

    public NativeRenderer(Context context) {
        applicationContext = context.getApplicationContext();
        outputContext = context;
        // If nativeCreate returns zero, the renderer behaves as closed from the start.
        handle = nativeCreate(context, context.getApplicationContext());
    }

    @Override
    public Rendering rendering() {
        if (gridObserver) {
            throw new IllegalStateException("Grid observer owns its content producer");
        }
        return rendering;
    }

    /**
     * Gate used by NativeRendering for every native rendering call, so a closed, uninitialized or
     * observer-mode renderer throws instead of reaching native code with that handle.
     */
    long renderingHandle() {
        if (handle == 0 || !inputReady || gridObserver) {
            throw new IllegalStateException(
                    "Initialize the production device session before Rendering");
        }
        return handle;
    }

    /** Native grid observer mode; it replaces the Java Rendering content producer. */
    public synchronized void enableGridObserver() {
        // The switch is one-way: nothing resets gridObserver, and after initialization it can no
        // longer be enabled.
        if (deviceInitializationStarted) {
            throw new IllegalStateException(
                    "Select the observer before device initialization");
        }
        gridObserver = true;
        nativeEnableGridObserver(handle);
    }

    public synchronized void setObserverFragmentShader(String fragmentSource) {
        if (handle == 0 || !gridObserver || deviceInitializationStarted) {
            throw new IllegalStateException(
                    "Configure observer content before device initialization");
        }
        if (fragmentSource == null || fragmentSource.isEmpty()) {
            throw new IllegalArgumentException("Missing observer shader");
        }
        nativeSetObserverFragmentShader(handle, fragmentSource);
    }

    public synchronized void setObserverObject(float x, float y,
            float z, float size, boolean red) {
        // Silently ignored outside observer mode or after close, unlike the shader setter which
        // throws; a size of zero passes while negative or non-finite values are rejected.
        if (handle == 0 || !gridObserver) return;
        if (!Float.isFinite(x) || !Float.isFinite(y)
                || !Float.isFinite(z) || !Float.isFinite(size)
                || size < 0f) {
            throw new IllegalArgumentException("Invalid observer object");
        }
        nativeSetObserverObject(handle, x, y, z, size, red);
    }

    @Override
    public void initialize(PhoneAtwConfiguration configuration) {
        // First phase under the lock: check state and mark initialization started, so setters are
        // refused from here on even while the wait below runs.
        synchronized (this) {
            rendering.requireStopped();
            if (handle == 0) throw new IllegalStateException("Renderer closed");
            deviceInitializationStarted = true;
        }
        // Waits without holding the monitor so close or cancelPendingStart can run; the predicate
        // reads the volatile fields and ends the wait once either has happened.
        LibraryDisplayOutput output = LibraryDisplayOutput.awaitInputOutput(
                outputContext, configuration, () -> handle == 0 || inputWaitCancelled);
        // State is checked again because the renderer may have been closed, cancelled, or had a
        // Rendering started during the wait.
        synchronized (this) {
            rendering.requireStopped();
            if (handle == 0 || inputWaitCancelled) {
                throw new IllegalStateException("Renderer closed during output wait");
            }
            LibraryTrackingInput.initialize(applicationContext, handle, configuration, singleBuffer, output);
            // A repeat initialize closes the previous sensor calibration before replacing it.
            if (librarySensorCalibration != null) librarySensorCalibration.close();
            // Chosen by model: vendor-report models get a report calibration, device-pose models
            // get none, and all others get a sensor calibration.
            librarySensorCalibration = LibraryTrackingInput.usesVendorReport(configuration.getModel())
                    || LibraryTrackingInput.usesDevicePose(configuration.getModel())
                    ? null
                    : new LibrarySensorCalibration(configuration.getImuCalibration());
            libraryReportCalibration = LibraryTrackingInput.usesVendorReport(configuration.getModel())
                    ? new LibraryReportCalibration(configuration.getImuCalibration())
                    : null;
            inputConfiguration = configuration;
            // Set last, so renderingHandle reports input ready only after the tracking input and
            // calibrations exist.
            inputReady = true;
        }
    }

    @Override
    public synchronized void validateDisplayModeChange(GlassesDisplayProfile newDisplay) {
        rendering.requireStopped();
        GlassesDisplayProfile currentDisplay = inputConfiguration == null ? null : inputConfiguration.getDisplay();
        // Accepts only same-size, same-layout changes between displays that both constrain output
        // dimensions; 1920x1080 to 1920x1080 with an unchanged layout passes, while any width,
        // height or layout change, or a call before initialize, throws.
        if (currentDisplay == null || !currentDisplay.getConstrainsOutputDimensions()
                || !newDisplay.getConstrainsOutputDimensions()
                || currentDisplay.getWidth() != newDisplay.getWidth()
                || currentDisplay.getHeight() != newDisplay.getHeight()
                || currentDisplay.getLayout() != newDisplay.getLayout()) {
            throw new IllegalArgumentException(
                    "Changing optical geometry/layout requires a new rendering session");
        }
    }

    @Override
    public void reconfigureDisplay(PhoneAtwConfiguration configuration) {
        // Unlike initialize, the wait starts before any lock or stopped check; both are checked
        // once the output is ready.
        LibraryDisplayOutput output = LibraryDisplayOutput.awaitInputOutput(
                outputContext, configuration, () -> handle == 0 || inputWaitCancelled);
        synchronized (this) {
            rendering.requireStopped();
            if (handle == 0 || inputWaitCancelled) {
                throw new IllegalStateException("Renderer closed during mode change");
            }
            // Only the output and stored configuration change; the calibration objects chosen at
            // initialize are kept.
            LibraryTrackingInput.reconfigureDisplay(handle, output);
            inputConfiguration = configuration;
        }
    }

    @Override
    public synchronized void accept(ImuSample sample, ImuCalibrationData calibration) {
        // Samples arriving before initialize or after close or releaseInput are dropped.
        if (handle == 0 || inputConfiguration == null) return;
        if (LibraryTrackingInput.usesDevicePose(inputConfiguration.getModel())) {
            throw new IllegalStateException("RAW IMU cannot enter the device POSE input");
        }
        // Sensor-calibration models take pre-calibrated samples and need the calibration to be at
        // the tracking-input magnetic stage.
        if (librarySensorCalibration != null) {
            if (calibration.getMagneticCorrectionStage()
                    != ImuMagneticCorrectionStage.TRACKING_INPUT) {
                throw new IllegalStateException(
                        "SI fusion requires tracking-input calibration, not a pre-vendor magnetic frame");
            }
            LibrarySensorCalibration.Sample prepared =
                    librarySensorCalibration.prepare(sample, calibration);
            LibraryTrackingInput.acceptCalibrated(handle, sample, prepared);
            // Reached only if the native call returned, so a throwing call leaves the prepared
            // sample unmarked.
            librarySensorCalibration.markAccepted(prepared);
        } else {
            // Vendor-report path: refresh the report calibration in native code first, then pass
            // the raw sample; device-pose models were rejected above, so the report calibration is
            // set here.
            libraryReportCalibration.update(handle, calibration);
            LibraryTrackingInput.accept(handle, sample);
        }
    }

    @Override
    public synchronized void acceptDevicePose(DevicePoseSample sample) {
        if (handle == 0 || inputConfiguration == null) return;
        if (!LibraryTrackingInput.usesDevicePose(inputConfiguration.getModel())) {
            throw new IllegalStateException("Device pose requires a POSE input contract");
        }
        LibraryTrackingInput.acceptDevicePose(handle, sample);
    }

    @Override
    public synchronized void acceptDisplayVsync(DisplayVsyncSample sample) {
        if (handle != 0) LibraryTrackingInput.acceptDisplayVsync(handle, sample);
    }

    @Override
    public void awaitDisplayVsync() throws InterruptedException {
        // Only single-buffer output waits, for up to 5 s, for a live device VSync.
        synchronized (this) {
            if (!singleBuffer) return;
        }
        // Each poll takes the lock briefly and sleeps 20 ms outside it, giving about 250 checks in
        // the 5 s window; close ends the wait quietly.
        long deadlineMs = SystemClock.elapsedRealtime() + 5_000L;
        do {
            synchronized (this) {
                if (handle == 0) return;
                if (LibraryTrackingInput.nativeDeviceVsyncReady(handle)) {
                    Log.i("Library3DoF",
                            "Single buffer live device VSync verified after output creation");
                    return;
                }
            }
            Thread.sleep(20L);
        } while (SystemClock.elapsedRealtime() < deadlineMs);
        // A timeout only logs; the caller carries on.
        Log.w("Library3DoF",
                "Single buffer has no live VSync/clock heartbeat after output creation; continuing with VSync admission disabled");
    }

    @Override
    public void validate(GlassesModel model) {
        // Does not touch the handle, so it also works on a closed renderer.
        LibraryTrackingInput.requireSupported(model);
    }

    @Override
    public synchronized void setGraphicsApi(GraphicsApi graphicsApi) {
        Objects.requireNonNull(graphicsApi);
        if (handle == 0 || deviceInitializationStarted) {
            throw new IllegalStateException(
                    "Graphics API must be selected before device initialization");
        }
        // Native code takes a flag: true for Vulkan, false for any other API.
        nativeSetGraphicsApi(handle, graphicsApi == GraphicsApi.VULKAN);
    }

    @Override
    public synchronized String initializeOne(Context context,
            boolean requestedSingleBuffer, DeviceEventListener eventListener) {
        rendering.requireStopped();
        if (handle == 0) return "renderer closed";
        // The request is accepted only when it differs from the current singleBuffer value; equal
        // values throw before any native work.
        if (requestedSingleBuffer == singleBuffer) {
            throw new IllegalArgumentException(
                    "Cooperative buffering must match the selected output mode");
        }
        deviceInitializationStarted = true;
        // Null from native code means success; any other string is returned as the failure and
        // leaves inputReady false.
        String failure = nativeInitializeOne(handle, requestedSingleBuffer, eventListener);
        inputReady = failure == null;
        return failure;
    }

    @Override
    public void signalOneDpReady() {
        // The volatile handle is read once, so the zero check and the native call use the same
        // value; taking no lock lets this run while initializeOne holds the monitor.
        long nativeHandle = handle;
        if (nativeHandle != 0) nativeSignalOneDpReady(nativeHandle);
    }

    @Override
    public void cancelOneStartup() {
        long nativeHandle = handle;
        if (nativeHandle != 0) nativeCancelOneStartup(nativeHandle);
    }

    @Override
    public synchronized void attach(Surface surface) {
        // A null surface or a closed renderer is ignored rather than rejected.
        if (handle == 0 || surface == null) return;
        nativeAttachSurface(handle, surface);
    }

    @Override
    public synchronized void setProducerSurface(Surface surface) {
        // In production mode this throws, while clearProducerSurface below just returns.
        if (!gridObserver)
            throw new IllegalStateException("Production content uses Rendering, not setProducerSurface");
        if (handle != 0 && surface != null) nativeSetProducerSurface(handle, surface);
    }

    @Override
    public synchronized void clearProducerSurface() {
        if (!gridObserver) return;
        if (handle != 0) nativeClearProducerSurface(handle);
    }

    @Override
    public synchronized void detach() {
        // Throws while a Rendering is active, so the output surface is not removed under a running
        // graphics thread.
        rendering.requireStopped();
        if (handle != 0) nativeDetachSurface(handle);
    }

    @Override
    public synchronized boolean isRunning() {
        // Observer mode asks native code; production mode reports NativeRendering's started flag,
        // which is set only after nativeStart returns.
        return handle != 0 && deviceInitializationStarted
                && (gridObserver ? nativeIsRunning(handle) : rendering.running());
    }

    @Override
    public void awaitOutputStarted() throws InterruptedException {
        // Polls every 10 ms for up to 30 s; returns quietly on close or once cancelPendingStart
        // sets the flag, and throws only when the deadline passes.
        long deadlineMs = SystemClock.elapsedRealtime() + 30_000L;
        while (!inputWaitCancelled) {
            synchronized (this) {
                if (handle == 0) return;
                if (nativeOutputPresented(handle)) {
                    Log.i("Library3DoF",
                            "First output presentation completed; applying device display policy");
                    return;
                }
            }
            if (SystemClock.elapsedRealtime() >= deadlineMs) {
                throw new IllegalStateException("First output presentation did not complete");
            }
            Thread.sleep(10L);
        }
    }

    /** Releases the USB input; Rendering must be stopped first. */
    @Override
    public synchronized void releaseInput() {
        // Order: fail if Rendering is active, free the native USB input, then clear all input
        // state; clearing inputWaitCancelled lets a later initialize wait again.
        rendering.requireStopped();
        if (handle != 0) nativeReleaseUsb(handle);
        if (librarySensorCalibration != null) librarySensorCalibration.close();
        librarySensorCalibration = null;
        libraryReportCalibration = null;
        inputConfiguration = null;
        inputReady = false;
        inputWaitCancelled = false;
    }

    @Override
    public void cancelPendingStart() {
        // Lock-free, so it can interrupt an initialize, reconfigureDisplay or awaitOutputStarted
        // that is waiting with the monitor released.
        inputWaitCancelled = true;
    }

    @Override
    public synchronized void setSingleBufferMode(boolean enabled) {
        if (handle == 0 || deviceInitializationStarted) {
            throw new IllegalStateException(
                    "Buffer mode must be selected before device initialization");
        }
        // The native call comes first, so the Java flag changes only if native code returned
        // without throwing.
        nativeSetSingleBufferMode(handle, enabled);
        singleBuffer = enabled;
    }

    @Override
    public synchronized void setPreferredDisplayRefreshRate(int refreshRate) {
        // Ignored after close; the rate is passed through unchecked.
        if (handle != 0) nativeSetPreferredDisplayRefreshRate(handle, refreshRate);
    }

    @Override
    public void recenter() {
        // Not synchronized, so it can run while another method holds the monitor.
        if (handle != 0) nativeRecenter(handle);
    }

    @Override
    public boolean startImuReplay(String path, int sourceHz) {
        // False when closed or given no path, otherwise native code's own result.
        return handle != 0 && path != null
                && nativeStartImuReplay(handle, path, sourceHz);
    }

    @Override
    public void startSitJoinCapture(String path, int predictMs) {
        // Requests with no path or a non-positive prediction time are dropped silently.
        if (handle != 0 && path != null && predictMs > 0)
            nativeStartSitJoinCapture(handle, path, predictMs);
    }

    @Override
    public synchronized String stats() {
        if (handle == 0) return "renderer closed";
        return nativeGetStats(handle);
    }

    @Override
    public synchronized String dumpFault(String reason) {
        // After close a fixed message is returned instead of calling native code.
        return handle == 0 ? "renderer closed" : nativeDumpFault(handle, reason);
    }

    @Override
    public synchronized void close() {
        // Rendering must be stopped first; a second close is a no-op once the handle is zero.
        rendering.requireStopped();
        if (handle == 0) return;
        nativeDestroy(handle);
        if (librarySensorCalibration != null) librarySensorCalibration.close();
        librarySensorCalibration = null;
        libraryReportCalibration = null;
        handle = 0;
    }

    public static void timingCalibration(long value) {
        // Static and handle-free, so it can be called before any renderer exists.
        nativeTimingCalibration(value);
    }

    private static native long nativeCreate(Context context,
            Context applicationContext);

    private static native void nativeReleaseUsb(long handle);

    private static native void nativeAttachSurface(long handle, Surface surface);

    private static native void nativeSetProducerSurface(long handle, Surface surface);

    private static native void nativeClearProducerSurface(long handle);

    private static native void nativeDetachSurface(long handle);

    private static native String nativeInitializeOne(long handle,
            boolean requestedSingleBuffer, DeviceEventListener eventListener);

    private static native void nativeSignalOneDpReady(long handle);

    private static native void nativeCancelOneStartup(long handle);

    private static native boolean nativeIsRunning(long handle);

    private static native boolean nativeOutputPresented(long handle);

    private static native void nativeSetSingleBufferMode(long handle, boolean enabled);

    private static native void nativeSetGraphicsApi(long handle, boolean vulkan);

    private static native void nativeEnableGridObserver(long handle);

    private static native void nativeSetObserverFragmentShader(long handle, String fragmentSource);

    private static native void nativeSetObserverObject(long handle, float x, float y,
            float z, float size, boolean anchored);

    private static native void nativeSetPreferredDisplayRefreshRate(long handle, int refreshRate);

    private static native void nativeRecenter(long handle);

    private static native boolean nativeStartImuReplay(long handle,
            String path, int sourceHz);

    private static native void nativeStartSitJoinCapture(long handle,
            String path, int predictMs);

    private static native String nativeGetStats(long handle);

    private static native String nativeDumpFault(long handle, String reason);

    private static native void nativeDestroy(long handle);

    private static native void nativeTimingCalibration(long value);
}
