/*
 * Wraps the listener's rotate-screen callback as a no-argument function that calls it on each
 * invoke.
 */
package io.nortevo.arlinux

internal class RotateScreenAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onRotateScreen()
}
