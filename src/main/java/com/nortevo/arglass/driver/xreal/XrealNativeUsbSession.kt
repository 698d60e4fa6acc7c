package com.nortevo.arglass.driver.xreal

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.NativeBridge
import com.nortevo.arglass.XrealDisplaySetting
import com.nortevo.arglass.XrealMcuTimingEndpoint
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import java.io.Closeable

/**
 * An XREAL Air-family MCU link: the glasses library frames MCU requests on the native USB session
 * built from this connection's file descriptor.
 */
class XrealNativeUsbSession internal constructor(usbManager: UsbManager, device: UsbDevice) : Closeable {
    private val usb = NativeUsbDeviceSession(usbManager, device)
    private val handle get() = usb.handle

    /** Sends one MCU request on [channel] and returns the whole reply frame (empty when none). */
    fun mcu(channel: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        NativeBridge.xrealMcuExchange(handle, channel, payload)

    /** Runs one heartbeat exchange; throws when the link fails. */
    fun heartbeatIteration() {
        check(NativeBridge.xrealMcuHeartbeat(handle)) { "XREAL MCU heartbeat failed" }
    }

    fun acquireMcuTimingEndpoint(interfaceId: Int): XrealMcuTimingEndpoint {
        val endpoint = NativeBridge.xrealMcuTimingEndpoint(handle, interfaceId)
        check(endpoint != 0L) { "XREAL MCU timing endpoint unavailable on interface $interfaceId" }
        return XrealMcuTimingEndpoint(endpoint) { NativeBridge.closeXrealMcuTimingEndpoint(endpoint) }
    }

    fun preparePhoneTrackingDisplayMode(helen: Boolean, forceUiMode: Boolean) {
        check(NativeBridge.xrealPhoneTrackingDisplayMode(handle, helen, forceUiMode)) {
            "XREAL phone-tracking display mode not confirmed"
        }
    }

    fun applyPhoneTrackingDisplaySettings(helen: Boolean, helenUiBrightness: Int, helenAiHdr: Boolean) {
        check(NativeBridge.xrealPhoneTrackingDisplaySettings(handle, helen, helenUiBrightness, helenAiHdr)) {
            "XREAL phone-tracking display settings not confirmed"
        }
    }

    /** Reads the setting when [value] is null, else writes it; returns the value read back. */
    fun displaySetting(setting: XrealDisplaySetting, value: Float?): Float =
        NativeBridge.xrealMcuDisplaySetting(handle, setting.nativeId, value != null, value ?: 0f)

    override fun close() = usb.close()
}
