/*
 * Wraps the listener's install-APK callback as a no-argument function that calls it on each
 * invoke.
 */
package io.nortevo.arlinux

internal class InstallAndroidApkAction(
    private val listener: SetupScreenController.Listener,
) : () -> Unit {
    override fun invoke() = listener.onInstallAndroidApk()
}
