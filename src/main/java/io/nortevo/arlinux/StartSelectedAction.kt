/*
 * Wraps the controller's startSelected call as a no-argument function that calls it on each
 * invoke.
 */
package io.nortevo.arlinux

internal class StartSelectedAction(
    private val controller: SetupScreenController,
) : () -> Unit {
    override fun invoke() = controller.startSelected()
}
