/*
 * Wraps the listener's developer-options callback as a no-argument function that calls it on each
 * invoke.
 */
package io.nortevo.arlinux

internal class OpenDeveloperOptionsAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onOpenDeveloperOptions()
}
