/*
 * Passes wireless pointer coordinates, the action and button state unchanged to the activity's
 * sendDesktopPointer.
 */
package io.nortevo.arlinux

internal class WirelessInputPointerFunction(private val activity: ArlinuxActivity) : (Float, Float, Int, Int) -> Unit {
    override fun invoke(x: Float, y: Float, action: Int, buttons: Int) {
        activity.sendDesktopPointer(x, y, action, buttons)
    }
}
