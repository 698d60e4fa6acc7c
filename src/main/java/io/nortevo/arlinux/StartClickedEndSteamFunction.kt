/*
 * Invoking it calls the activity's endSteamStartup, with no arguments.
 */
package io.nortevo.arlinux

internal class StartClickedEndSteamFunction(private val activity: ArlinuxActivity) : () -> Unit {
    override fun invoke() {
        activity.endSteamStartup()
    }
}
