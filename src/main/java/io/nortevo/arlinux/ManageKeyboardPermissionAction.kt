/*
 * Wraps the listener's keyboard-permission callback as a no-argument function that calls it on
 * each invoke.
 */
package io.nortevo.arlinux

internal class ManageKeyboardPermissionAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onManageKeyboardPermission()
}
