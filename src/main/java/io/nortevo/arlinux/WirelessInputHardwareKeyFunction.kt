/*
 * Passes each KeyEvent from wireless input to the activity's dispatchHardwareKey method.
 */
package io.nortevo.arlinux

import android.view.KeyEvent

internal class WirelessInputHardwareKeyFunction(private val activity: ArlinuxActivity) : (KeyEvent) -> Unit {
    override fun invoke(event: KeyEvent) {
        activity.dispatchHardwareKey(event)
    }
}
