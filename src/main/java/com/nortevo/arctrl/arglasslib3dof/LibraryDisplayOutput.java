/*
 * Finds and describes an external presentation display that can carry glasses output, either in
 * one scan or by waiting for one to settle. observeMatchingOutput walks the presentation displays,
 * drops those that are invalid, private, off or of the wrong size, and prefers the RenderHost's
 * display id; the constructor turns each remaining Display into an immutable snapshot.
 * awaitMatchingOutput repeats that scan on a worker thread, woken by DisplayManager events or a
 * 250 ms poll, until the same display and size hold for at least 200 ms or 30 s pass.
 * awaitInputOutput and awaitCooperativeOutput only choose the expected geometry it receives.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import com.nortevo.arglass.GlassesDisplayProfile;
import com.nortevo.arglass.GlassesOpticalProjection;
import com.nortevo.arglass.PhoneAtwConfiguration;
import com.nortevo.arglass.tracking.RenderHost;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Snapshot of one observed Android presentation output: its display id, mode id, physical
 * geometry and refresh rate. Two snapshots describe the same output only if all of these agree.
 */
public final class LibraryDisplayOutput {
    public final int displayId;
    public final int modeId;
    public final int width;
    public final int height;
    public final float refreshHz;

    private LibraryDisplayOutput(Display display) {
        // A valid display in any state other than ON or VR counts as not yet enabled; the
        // IllegalStateException thrown here is what observeMatchingOutput uses to skip it.
        if (!display.isValid()
                || display.getState() != Display.STATE_ON && display.getState() != Display.STATE_VR) {
            throw new IllegalStateException("External display is not enabled yet: "
                    + display.getDisplayId());
        }
        Display.Mode mode = display.getMode();
        displayId = display.getDisplayId();
        modeId = mode.getModeId();
        // Size comes from the active mode's physical dimensions rather than from the display's
        // logical metrics.
        width = mode.getPhysicalWidth();
        height = mode.getPhysicalHeight();
        refreshHz = mode.getRefreshRate();
        // A non-positive size, or a zero, negative, NaN or infinite refresh rate, is reported the
        // same way as a disabled display.
        if (width <= 0 || height <= 0 || !Float.isFinite(refreshHz) || refreshHz <= 0f) {
            throw new IllegalStateException("Invalid Android external-display mode");
        }
    }

    /**
     * Integer fields must match exactly, while refresh rates may differ by less than 0.1 Hz, so
     * 60.0 and 59.95 count as the same output but 60.0 and 59.8 do not.
     */
    public boolean sameOutput(LibraryDisplayOutput other) {
        return other != null
                && displayId == other.displayId
                && modeId == other.modeId
                && width == other.width
                && height == other.height
                && Math.abs(refreshHz - other.refreshHz) < 0.1f;
    }

    /**
     * Leaves geometry unconstrained, so only the profile, if it constrains dimensions, restricts
     * size.
     */
    static LibraryDisplayOutput observe(Context context, GlassesDisplayProfile expectedDisplay) {
        return observe(context, expectedDisplay, false);
    }

    public static LibraryDisplayOutput observe(
            Context context,
            GlassesDisplayProfile fallbackProfile,
            boolean readTimeUndistortedPassthrough) {
        // With the flag set, only displays whose mode is exactly 3840x1080 are accepted; without
        // it, only the profile can restrict size.
        return observeMatchingOutput(context, fallbackProfile,
                readTimeUndistortedPassthrough ? Integer.valueOf(3840) : null,
                readTimeUndistortedPassthrough ? Integer.valueOf(1080) : null);
    }

    /**
     * A display whose id equals the RenderHost's preferred id is returned at once. Otherwise the
     * first accepted display in enumeration order wins. A context that is not a RenderHost
     * supplies no preferred id. Throws if nothing is accepted.
     */
    private static LibraryDisplayOutput observeMatchingOutput(
            Context context,
            GlassesDisplayProfile fallbackProfile,
            Integer expectedWidth,
            Integer expectedHeight) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        // Contexts that are not a RenderHost supply INVALID_DISPLAY, which no enumerated display
        // id equals, so the first accepted display is chosen.
        int preferredDisplayId = context instanceof RenderHost
                ? ((RenderHost) context).preferredOutputDisplayId()
                : Display.INVALID_DISPLAY;
        LibraryDisplayOutput selected = null;
        // Only presentation-category displays are considered, and their enumeration order decides
        // the winner when the preferred id is absent.
        for (Display display : displayManager.getDisplays("android.hardware.display.category.PRESENTATION")) {
            // Skip the built-in display, invalid displays and private displays.
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY || !display.isValid()
                    || (display.getFlags() & Display.FLAG_PRIVATE) != 0) {
                continue;
            }
            LibraryDisplayOutput candidate;
            try {
                // A display that is off or has a degenerate mode throws here and is skipped rather
                // than ending the scan.
                candidate = new LibraryDisplayOutput(display);
            } catch (IllegalStateException ignored) {
                continue;
            }
            // Every caller passes both dimensions or neither; the comparison is exact, e.g. a
            // 1920x1080 mode fails a 3840x1080 requirement.
            if (expectedWidth != null
                    && (candidate.width != expectedWidth || candidate.height != expectedHeight)) {
                continue;
            }
            // A null profile, or one that does not constrain output dimensions, leaves any size
            // acceptable.
            if (fallbackProfile != null
                    && fallbackProfile.getConstrainsOutputDimensions()
                    && !matches(display.getMode(), fallbackProfile)) {
                continue;
            }
            // A preferred match ends the scan even if an earlier display was already selected.
            if (candidate.displayId == preferredDisplayId) {
                return candidate;
            }
            if (selected == null) {
                selected = candidate;
            }
        }
        // Reached when every presentation display was filtered out, including when there are none;
        // the waiting loop treats this as a transient problem.
        if (selected == null) {
            throw new IllegalStateException(
                    "No observed glasses output matching the device mode"
            );
        }
        return selected;
    }

    static boolean matches(Display.Mode mode, GlassesDisplayProfile profile) {
        return mode.getPhysicalWidth() == profile.getWidth()
                && mode.getPhysicalHeight() == profile.getHeight();
    }

    static LibraryDisplayOutput awaitInputOutput(
            Context context,
            PhoneAtwConfiguration configuration,
            BooleanSupplier shouldStop
    ) {
        // Geometry is constrained only for non-vendor-report models with a known optical output
        // size; full SBS output doubles the expected width.
        GlassesOpticalProjection optical = configuration.getCenterProjection();
        boolean constrainGeometry = !LibraryTrackingInput.usesVendorReport(configuration.getModel())
                && optical != null
                && optical.getOutputWidth() != null
                && optical.getOutputHeight() != null;
        Integer expectedWidth = null;
        Integer expectedHeight = null;
        if (constrainGeometry) {
            // For example, an optical output of 1920x1080 expects a 3840x1080 display with full
            // SBS output and 1920x1080 otherwise.
            expectedWidth = optical.getOutputWidth() * (configuration.isFullSbsOutput() ? 2 : 1);
            expectedHeight = optical.getOutputHeight();
        }
        // Null expected sizes leave only the configuration's display profile to constrain the
        // match.
        return awaitMatchingOutput(context, configuration.getDisplay(), expectedWidth, expectedHeight, shouldStop);
    }

    static LibraryDisplayOutput awaitCooperativeOutput(Context context, BooleanSupplier shouldStop) {
        // No profile is passed, so only the fixed 3840x1080 geometry and the preferred id decide
        // the output.
        return awaitMatchingOutput(context, null, 3840, 1080, shouldStop);
    }

    private static LibraryDisplayOutput awaitMatchingOutput(
            Context context,
            GlassesDisplayProfile fallbackProfile,
            Integer expectedWidth,
            Integer expectedHeight,
            BooleanSupplier shouldStop
    ) {
        // The listener's handler runs on the main looper, and this loop blocks its thread for up
        // to 30 s, so calling it from the UI thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Await external output on the control worker, never the UI");
        }
        long started = SystemClock.elapsedRealtime();
        long deadline = started + 30_000L;
        Log.i("Library3DoF", "Awaiting Android output profile="
                + (fallbackProfile == null ? "unconstrained" : fallbackProfile.getId())
                + " geometry=" + expectedWidth + "x" + expectedHeight
                + "; device ACK is not display readiness");
        // Each display event adds a permit so the wait below wakes early; draining after each wait
        // turns a burst of events into one extra scan.
        Semaphore changed = new Semaphore(0);
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int displayId) { changed.release(); }

            @Override public void onDisplayChanged(int displayId) { changed.release(); }

            @Override public void onDisplayRemoved(int displayId) { changed.release(); }
        };
        // Registered before the first scan so a change during that scan still leaves a permit; the
        // finally block unregisters it on every exit path.
        displayManager.registerDisplayListener(listener, new Handler(Looper.getMainLooper()));
        String lastProblem;
        LibraryDisplayOutput last = null;
        long stableSince = 0L;
        try {
            while (true) {
                if (shouldStop.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    throw new CancellationException("Output wait cancelled");
                }
                try {
                    LibraryDisplayOutput current =
                            observeMatchingOutput(context, fallbackProfile, expectedWidth, expectedHeight);
                    String mode = current.width + "x" + current.height + "@" + current.refreshHz;
                    long now = SystemClock.elapsedRealtime();
                    // Readiness needs scans that agree on display id and size at least 200 ms
                    // apart, timed from the first scan of the run; e.g. first seen at 1000 ms and
                    // again at 1250 ms returns at 1250, while a size change at 1100 restarts the
                    // clock there. Mode id and refresh rate are not compared.
                    if (last != null && current.displayId == last.displayId
                            && current.width == last.width && current.height == last.height) {
                        if (now - stableSince >= 200L) {
                            Log.i("Library3DoF", "Android output ready after "
                                    + (now - started) + "ms display=" + current.displayId
                                    + " mode=" + current.modeId + " " + mode);
                            return current;
                        }
                    } else {
                        last = current;
                        stableSince = now;
                    }
                    // Kept so a timeout message reports the last mode seen.
                    lastProblem = mode;
                } catch (IllegalStateException problem) {
                    // A failed scan breaks the run, so the next successful scan starts a fresh 200
                    // ms window.
                    last = null;
                    lastProblem = problem.getMessage();
                }
                try {
                    // Waits at most 250 ms and at least 1 ms, less near the deadline, so changes
                    // are still picked up by polling when no event arrives.
                    changed.tryAcquire(Math.min(250L, Math.max(1L, deadline - SystemClock.elapsedRealtime())),
                            TimeUnit.MILLISECONDS);
                    changed.drainPermits();
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before converting to an unchecked exception, so
                    // callers up the stack can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while awaiting library optical output", interrupted);
                }
                // Checked after the wait; a scan that stabilizes first returns before this point,
                // and the error carries either the last mode or the last scan's message.
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new IllegalStateException("Matching library output "
                            + expectedWidth + "x" + expectedHeight + " did not stabilize within 30s: " + lastProblem);
                }
            }
        } finally {
            displayManager.unregisterDisplayListener(listener);
        }
    }

}
