/*
 * Exposes brightness and preset ID reads and writes by forwarding each one to the wrapped IVR
 * controls. @Synchronized serializes these calls only on this adapter instance.
 */
package com.nortevo.arglass.driver.arpara

import com.nortevo.arglass.ArparaControls
import com.nortevo.arglass.driver.ivr.IvrDisplayControls

internal class ArparaDisplayControls(
    private val controls: IvrDisplayControls
) : ArparaControls {
    @Synchronized override fun readBrightness(): Int = controls.readIvrBrightness()

    @Synchronized override fun writeBrightness(value: Int): Int =
        controls.writeIvrBrightness(value)

    @Synchronized override fun readPresetId(): Int = controls.readPresetValue()

    @Synchronized override fun writePresetId(value: Int): Int =
        controls.writePresetValue(value)
}
