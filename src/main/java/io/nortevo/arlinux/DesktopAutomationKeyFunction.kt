/*
 * Passes a key code and state to the activity's static native key call.
 */
package io.nortevo.arlinux

internal class DesktopAutomationKeyFunction : (Int, Int) -> Unit {
    override fun invoke(code: Int, state: Int) {
        ArlinuxActivity.nativeKey(code, state)
    }
}
