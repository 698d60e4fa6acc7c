/*
 * Sets the activity's requested orientation and runs DesktopOrientationSensor only when the mode
 * is sensor portrait or sensor landscape and the activity is resumed. The sensor reads mode,
 * resumed, activity and naturalLandscape from this controller and overrides the requested
 * orientation with a concrete value. resume and pause must follow the activity lifecycle, or the
 * sensor stays off or keeps running.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface

/**
 * Applies the requested orientation. For sensor portrait and sensor landscape
 * the concrete orientation is derived from the orientation sensor while the
 * activity is resumed.
 */
class DesktopOrientationController(internal val activity: Activity) {
    internal var mode = -1
    internal var resumed = false
    private val sensor = DesktopOrientationSensor(this, activity)

    fun apply(mode: Int) {
        // Repeating the current mode does nothing, so the sensor's concrete override is kept.
        if (this.mode == mode) return
        this.mode = mode
        activity.requestedOrientation = mode
        updateSensor()
    }

    fun resume() {
        resumed = true
        updateSensor()
    }

    fun pause() {
        resumed = false
        sensor.disable()
    }

    private fun updateSensor() {
        if (resumed && (mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
                mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        ) {
            sensor.enable()
        } else {
            sensor.disable()
        }
    }

    /**
     * Reports whether the device's natural (rotation 0) orientation is landscape. It does this by
     * XORing the current landscape state with a 90 or 270 rotation. For example, a portrait
     * display at ROTATION_90 gives true.
     */
    fun naturalLandscape(): Boolean {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val defaultLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        return (activity.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE) != defaultLandscape
    }
}
