/*
 * Asks Android to run the phone's default display at a refresh rate close to a given external
 * rate, and puts the window's earlier preferences back on close. The constructor records the
 * window's preferred mode and rate and, on API 35 and up, the decor view frame rate, touch boost
 * and power-balance flags. match picks a mode and writes window, view and surface hints. close
 * restores the mode and view rate only while they still hold what match set. requestedMode is the
 * marker that a request was made, so close does nothing until match has applied one.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Surface
import kotlin.math.abs

class PrimaryDisplayRefresh(
    private val activity: Activity,
    private val surface: Surface,
) : AutoCloseable {
    /**
     * These values are read when the object is built, so they are the state that close returns to.
     */
    private val originalMode = activity.window.attributes.preferredDisplayModeId
    private val originalRate = activity.window.attributes.preferredRefreshRate
    private val originalViewRate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        activity.window.decorView.requestedFrameRate
    } else {
        0f
    }
    private val originalTouchBoost = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        activity.window.frameRateBoostOnTouchEnabled
    } else {
        false
    }
    private val originalPowerBalance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        activity.window.isFrameRatePowerSavingsBalanced
    } else {
        false
    }
    /**
     * A value of 0 means nothing is requested, and close returns at once.
     */
    private var requestedMode = 0
    private var requestedRate = 0f

    fun match(refreshHz: Float) {
        // Rejects NaN, infinite, zero and negative rates, and also returns when the activity's
        // window is not on the default display.
        if (!refreshHz.isFinite() || refreshHz <= 0f || activity.windowManager.defaultDisplay.displayId != Display.DEFAULT_DISPLAY) {
            return
        }
        val display = activity.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY) ?: return
        val current = display.mode
        val best = display.supportedModes
            .filter {
                // A mode qualifies only at the current physical resolution and within 0.1 Hz. For
                // 59.94 Hz, a 60.0 Hz mode differs by 0.06 and qualifies, while a 90 Hz mode does
                // not. minByOrNull then keeps the closest mode.
                it.physicalWidth == current.physicalWidth &&
                    it.physicalHeight == current.physicalHeight &&
                    abs(it.refreshRate - refreshHz) < 0.1f
            }
            .minByOrNull { abs(it.refreshRate - refreshHz) }
        if (best == null) {
            Log.w("ArlinuxDisplay", "No matching phone mode for external ${refreshHz}Hz; phone=${current.refreshRate}Hz")
            return
        }
        val attrs = activity.window.attributes
        // Returns when this mode is already preferred, so repeat calls change nothing.
        if (attrs.preferredDisplayModeId == best.modeId && attrs.preferredRefreshRate == best.refreshRate) return

        requestedMode = best.modeId
        requestedRate = best.refreshRate
        attrs.preferredDisplayModeId = requestedMode
        attrs.preferredRefreshRate = requestedRate
        // Assigning the attributes back is what applies the changes to the window.
        activity.window.attributes = attrs

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.window.decorView.requestedFrameRate = requestedRate
            activity.window.setFrameRateBoostOnTouchEnabled(false)
            activity.window.setFrameRatePowerSavingsBalanced(true)
        }
        if (surface.isValid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later, CHANGE_FRAME_RATE_ALWAYS also asks for switches that are not
                // seamless. The older overload has no such argument.
                surface.setFrameRate(
                    requestedRate,
                    Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                    Surface.CHANGE_FRAME_RATE_ALWAYS,
                )
            } else {
                surface.setFrameRate(requestedRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
            }
        }
        Log.i("ArlinuxDisplay", "Requested phone ${requestedRate}Hz to match external output; observed=${current.refreshRate}Hz")
    }

    override fun close() {
        if (requestedMode == 0) return
        val attrs = activity.window.attributes
        // Restores only if nothing has replaced match's values, so a later setting is kept.
        if (
            attrs.preferredDisplayModeId == requestedMode &&
            attrs.preferredRefreshRate == requestedRate
        ) {
            attrs.preferredDisplayModeId = originalMode
            attrs.preferredRefreshRate = originalRate
            activity.window.attributes = attrs
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            activity.window.decorView.requestedFrameRate == requestedRate
        ) {
            activity.window.decorView.requestedFrameRate = originalViewRate
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.window.setFrameRateBoostOnTouchEnabled(originalTouchBoost)
            activity.window.setFrameRatePowerSavingsBalanced(originalPowerBalance)
        }
        if (surface.isValid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A rate of 0 clears the surface's frame-rate hint.
            surface.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
        }
        // Resetting makes a second close return early.
        requestedMode = 0
    }
}
