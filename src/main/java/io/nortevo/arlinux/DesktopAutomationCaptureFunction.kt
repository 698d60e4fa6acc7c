/*
 * Asks the activity for a phone capture whenever it is invoked.
 */
package io.nortevo.arlinux

internal class DesktopAutomationCaptureFunction(private val activity: ArlinuxActivity) : () -> Unit {
    override fun invoke() {
        activity.requestPhoneCapture()
    }
}
