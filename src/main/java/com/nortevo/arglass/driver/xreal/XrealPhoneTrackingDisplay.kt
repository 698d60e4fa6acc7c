/*
 * Passes phone-tracking display setup to the USB session: prepareDisplayMode forces UI mode
 * exactly when low persistence is on, and onInputStarted applies the helen brightness and AI HDR
 * values only in low persistence.
 */
package com.nortevo.arglass.driver.xreal

internal class XrealPhoneTrackingDisplay(
    private val usb: XrealNativeUsbSession,
    private val helen: Boolean = false,
    private val helenUiBrightness: Int = 0x07,
    private val helenAiHdr: Boolean = true,
) {
    fun prepareDisplayMode(lowPersistence: Boolean) {
        usb.preparePhoneTrackingDisplayMode(
            helen = helen,
            forceUiMode = lowPersistence,
        )
    }

    fun onInputStarted(lowPersistence: Boolean) {
        if (!lowPersistence) {
            return
        }
        usb.applyPhoneTrackingDisplaySettings(
            helen = helen,
            helenUiBrightness = helenUiBrightness,
            helenAiHdr = helenAiHdr,
        )
    }
}
