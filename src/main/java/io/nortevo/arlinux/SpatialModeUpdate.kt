/*
 * Passes each Boolean it receives unchanged to the controller's spatial-mode update.
 */
package io.nortevo.arlinux

internal class SpatialModeUpdate(
    private val controller: SetupScreenController,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = controller.updateSpatialMode(enabled)
}
