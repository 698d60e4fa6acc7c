/*
 * Builds sessions from a host that is both a Context and a RenderHost, each backed by a
 * NativeRenderer. createGridObserver calls enableGridObserver before returning, and
 * setTimingCalibration range-checks its value before passing it on.
 */
package com.nortevo.arglass.tracking;

import android.content.Context;

import com.nortevo.arctrl.arglasslib3dof.NativeRenderer;

import java.util.Objects;

public final class RenderSessions {
    private RenderSessions() {
    }

    public static <T extends Context & RenderHost> RenderSession create(T host) {
        return new NativeRenderer(Objects.requireNonNull(host));
    }

    /** Creates a session with the grid observer enabled. */
    public static <T extends Context & RenderHost> RenderSession createGridObserver(T host) {
        NativeRenderer renderer = new NativeRenderer(Objects.requireNonNull(host));
        renderer.enableGridObserver();
        return renderer;
    }

    /** Sets the native renderer's timing calibration, limited to +/-20 ms. */
    public static void setTimingCalibration(long quarterPhaseTimeOffsetNanos) {
        // Both bounds are inclusive: ±20,000,000 ns passes, while 20,000,001 throws before
        // NativeRenderer is called.
        if (quarterPhaseTimeOffsetNanos < -20_000_000L
                || quarterPhaseTimeOffsetNanos > 20_000_000L) {
            throw new IllegalArgumentException("Timing calibration must be within +/-20 ms");
        }
        NativeRenderer.timingCalibration(quarterPhaseTimeOffsetNanos);
    }

}
