/*
 * Exposes duty and brightness through the USB session's displaySetting, passing null to read and
 * the new value to write; a write is checked against the list, validated, then compared with a
 * fresh read.
 */
package com.nortevo.arglass.driver.xreal

import com.nortevo.arglass.XrealDisplayControls
import com.nortevo.arglass.XrealDisplaySetting

class XrealUsbDisplayControls(
    private val usb: XrealNativeUsbSession,
) : XrealDisplayControls {
    override val settings: List<XrealDisplaySetting> =
        listOf(XrealDisplaySetting.DUTY, XrealDisplaySetting.BRIGHTNESS)

    override fun read(setting: XrealDisplaySetting): Float {
        require(setting in settings)
        return usb.displaySetting(setting, value = null)
    }

    override fun write(
        setting: XrealDisplaySetting,
        value: Float,
    ): Float? {
        require(setting in settings)
        setting.validate(value)
        // Exact float comparison, so a read of 0.5 skips a write of 0.5 but not of 0.50001.
        if (read(setting) == value) {
            return value
        }
        return usb.displaySetting(setting, value)
    }
}
