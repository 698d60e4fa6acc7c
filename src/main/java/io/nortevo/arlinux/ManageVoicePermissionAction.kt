/*
 * Wraps the listener's voice-permission callback as a no-argument function that calls it on each
 * invoke.
 */
package io.nortevo.arlinux

internal class ManageVoicePermissionAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onManageVoicePermission()
}
