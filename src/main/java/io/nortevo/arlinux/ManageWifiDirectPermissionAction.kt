/*
 * Wraps the listener's Wi-Fi Direct permission callback as a no-argument function that calls it on
 * each invoke.
 */
package io.nortevo.arlinux

internal class ManageWifiDirectPermissionAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onManageWifiDirectPermission()
}
