/*
 * Forwards X and Y axis deltas to the activity's static native axis call.
 */
package io.nortevo.arlinux

internal class WirelessInputAxisFunction : (Float, Float) -> Unit {
    override fun invoke(deltaX: Float, deltaY: Float) {
        ArlinuxActivity.nativeAxis(deltaX, deltaY)
    }
}
