/*
 * Wraps the listener's file-permission callback as a no-argument function that calls it on each
 * invoke.
 */
package io.nortevo.arlinux

internal class ManageFilePermissionAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onManageFilePermission()
}
