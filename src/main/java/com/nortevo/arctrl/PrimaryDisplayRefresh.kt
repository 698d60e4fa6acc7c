/*
 * Asks the phone's default display to switch to a mode whose refresh rate matches an external
 * output, and puts the window's earlier preferences back on close. The constructor snapshots the
 * window's preferred mode and rate and, on API 35+, its view frame rate, touch boost and
 * power-balance flags, so create the object before calling match. match records what it set in
 * requestedMode and requestedRate. close undoes only values that still equal those, then clears
 * requestedMode.
 */
package com.nortevo.arctrl

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Surface
import kotlin.math.abs

internal class PrimaryDisplayRefresh(
    private val activity: Activity,
    private val surface: Surface? = null,
) : AutoCloseable {
    private val originalMode = activity.window.attributes.preferredDisplayModeId
    private val originalRate = activity.window.attributes.preferredRefreshRate
    /**
     * Below API 35 these snapshots are 0f or false and are never restored, since close also checks
     * the API level.
     */
    private val originalViewRate =
        if (Build.VERSION.SDK_INT >= 35) {
            activity.window.decorView.requestedFrameRate
        } else {
            0f
        }
    private val originalTouchBoost =
        Build.VERSION.SDK_INT >= 35 && activity.window.frameRateBoostOnTouchEnabled
    private val originalPowerBalance =
        Build.VERSION.SDK_INT >= 35 &&
            activity.window.isFrameRatePowerSavingsBalanced
    /**
     * 0 means nothing was requested; close returns at once while it is 0 and resets it afterwards,
     * so a second close does nothing.
     */
    private var requestedMode = 0
    private var requestedRate = 0f

    fun match(refreshHz: Float) {
        // NaN, infinite, zero and negative rates are ignored.
        if (!refreshHz.isFinite() || refreshHz <= 0f) return
        // Acts only while the activity is on the default display.
        if (activity.windowManager.defaultDisplay.displayId != Display.DEFAULT_DISPLAY) return
        val display =
            activity.getSystemService(DisplayManager::class.java)
                .getDisplay(Display.DEFAULT_DISPLAY)
                ?: return
        // The current mode's physical size is kept so only the refresh rate changes, never the
        // resolution.
        val phone = display.mode
        val target =
            display.supportedModes
                .filter {
                    // A 59.94 Hz request keeps a same-size 60.0 Hz mode (0.06 away) and rejects
                    // 120 Hz; minByOrNull then takes the closest survivor.
                    it.physicalWidth == phone.physicalWidth &&
                        it.physicalHeight == phone.physicalHeight &&
                        abs(it.refreshRate - refreshHz) < 0.1f
                }
                .minByOrNull { abs(it.refreshRate - refreshHz) }
                ?: run {
                    Log.w(
                        "DisplayRefresh",
                        "No matching phone mode for external ${refreshHz}Hz; phone=${phone.refreshRate}Hz",
                    )
                    return
                }
        val attributes = activity.window.attributes
        // If the window already prefers this mode and rate, no new request is recorded.
        if (
            attributes.preferredDisplayModeId == target.modeId &&
                attributes.preferredRefreshRate == target.refreshRate
        ) {
            return
        }
        requestedMode = target.modeId
        requestedRate = target.refreshRate
        attributes.preferredDisplayModeId = requestedMode
        attributes.preferredRefreshRate = requestedRate
        activity.window.attributes = attributes
        // On API 35+ the view frame rate also follows, touch boost is turned off and power-savings
        // balancing is turned on.
        if (Build.VERSION.SDK_INT >= 35) {
            activity.window.decorView.requestedFrameRate = requestedRate
            activity.window.frameRateBoostOnTouchEnabled = false
            activity.window.isFrameRatePowerSavingsBalanced = true
        }
        // Surface frame-rate hints need API 30; API 31+ uses the overload with
        // CHANGE_FRAME_RATE_ALWAYS.
        surface?.takeIf { it.isValid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }
            ?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    it.setFrameRate(
                        requestedRate,
                        Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                        Surface.CHANGE_FRAME_RATE_ALWAYS,
                    )
                } else {
                    it.setFrameRate(requestedRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
                }
            }
        Log.i(
            "DisplayRefresh",
            "Requested phone ${requestedRate}Hz to match external output; observed=${phone.refreshRate}Hz",
        )
    }

    override fun close() {
        if (requestedMode == 0) return
        val attributes = activity.window.attributes
        // The window is restored only while it still holds our request, so a later change by other
        // code is not overwritten.
        if (
            attributes.preferredDisplayModeId == requestedMode &&
                attributes.preferredRefreshRate == requestedRate
        ) {
            attributes.preferredDisplayModeId = originalMode
            attributes.preferredRefreshRate = originalRate
            activity.window.attributes = attributes
        }
        if (Build.VERSION.SDK_INT >= 35 && activity.window.decorView.requestedFrameRate == requestedRate) {
            activity.window.decorView.requestedFrameRate = originalViewRate
        }
        // These two flags are restored whether or not they still hold the values match set.
        if (Build.VERSION.SDK_INT >= 35) {
            activity.window.frameRateBoostOnTouchEnabled = originalTouchBoost
            activity.window.isFrameRatePowerSavingsBalanced = originalPowerBalance
        }
        // A rate of 0 clears the frame-rate hint on the surface.
        surface?.takeIf { it.isValid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }
            ?.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
        requestedMode = 0
    }
}
