/*
 * Reports whether the wireless output is rotated, as given by the activity's
 * wirelessOutputRotated.
 */
package io.nortevo.arlinux

internal class WirelessInputRotatedFunction(private val activity: ArlinuxActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.wirelessOutputRotated()
}
