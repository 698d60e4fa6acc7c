/*
 * Picks a concrete portrait or landscape variant from raw tilt degrees while the controller is in
 * a sensor mode. It works out the nearest quarter turn and only accepts it when it matches the
 * requested family.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener
import kotlin.math.abs

internal class DesktopOrientationSensor(
    private val controller: DesktopOrientationController,
    activity: Activity,
) : OrientationEventListener(activity) {

    override fun onOrientationChanged(degrees: Int) {
        if (!controller.resumed || degrees == ORIENTATION_UNKNOWN) return
        val portrait = controller.mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        val landscape = controller.mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        if (!portrait && !landscape) return
        // Snaps to the nearest quarter turn. For example, 350 degrees gives 395 / 90 = 4, and 4 %
        // 4 = 0, with distance min(350, 10) = 10, so it is accepted.
        val quadrant = ((degrees + 45) / 90) % 4
        val distance = abs(degrees - quadrant * 90)
        // Only react when the device is within 30 degrees of a quadrant.
        if (minOf(distance, 360 - distance) > 30) return
        val natural = controller.naturalLandscape()
        val upright = quadrant == 0 || quadrant == 2
        // Ignore quadrants that don't match the requested sensor mode.
        if ((upright != natural) != portrait) return
        val naturalLandscape = if (natural) 1 else 0
        // Example: for a natural-portrait device at quadrant 1, (4 - 1 + 0) % 4 = 3, which selects
        // reverse landscape.
        val selectedQuarterTurns = (4 - quadrant + naturalLandscape) % 4
        val targetOrientation = when (selectedQuarterTurns) {
            0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
        // It only assigns when the value differs, so each sensor tick does not re-request the same
        // orientation.
        if (controller.activity.requestedOrientation != targetOrientation) {
            controller.activity.requestedOrientation = targetOrientation
        }
    }
}
