/*
 * Wraps the listener's system-app-permission callback as a no-argument function that calls it on
 * each invoke.
 */
package io.nortevo.arlinux

internal class ManageSystemAppPermissionAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onManageSystemAppPermission()
}
