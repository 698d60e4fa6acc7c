/*
 * Creates a new DesktopWirelessInput through the activity on every invocation.
 */
package io.nortevo.arlinux

internal class OnCreateWirelessInputFunction(private val activity: ArlinuxActivity) : () -> DesktopWirelessInput {
    override fun invoke(): DesktopWirelessInput = activity.createWirelessInput()
}
