/*
 * Opens one HID-class interface of a USB glasses device and exposes display control through an
 * IvrControlTransport built on a native USB session. The arpara flag decides which single control
 * facade, Luci or Arpara, is created; the other stays null. Both facades and setDisplayProfile
 * send their requests through the same transport, and close hands interface release and session
 * shutdown to the transport's close.
 */
package com.nortevo.arglass.driver.ivr

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.NativeBridge
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import com.nortevo.arglass.driver.arpara.ArparaDisplayControls
import com.nortevo.arglass.driver.luci.LuciDisplayControls

internal class IvrDisplaySession(
    manager: UsbManager,
    device: UsbDevice,
    private val model: GlassesModel,
    private val arpara: Boolean,
) : DriverSession {
    /**
     * Takes the first HID-class interface; if none exists this throws before the USB session is
     * opened, so there is nothing to close yet.
     */
    private val hidInterface: UsbInterface = (0 until device.interfaceCount)
        .map(device::getInterface)
        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
        ?: throw IllegalStateException("${model.displayName} HID interface not found")
    private val usb = NativeUsbDeviceSession(manager, device)
    private val transport = IvrControlTransport(usb, hidInterface, model.displayName, arpara)
    private val controls = IvrDisplayControls(transport::request)

    override val luciControls: LuciDisplayControls? = if (arpara) null else LuciDisplayControls(controls)
    override val arparaControls: ArparaDisplayControls? = if (arpara) ArparaDisplayControls(controls) else null

    /**
     * A failed or throwing claim closes the native session before rethrowing, so an unusable
     * session is not left open.
     */
    init {
        try {
            check(usb.claim(hidInterface)) { "Cannot claim ${model.displayName} HID interface ${hidInterface.id}" }
        } catch (error: Throwable) {
            usb.close()
            throw error
        }
    }

    @Synchronized
    override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean {
        // Unsupported profiles return false here instead of throwing.
        if (profile !in model.supportedDisplayProfiles) return false
        val stereo = profile.layout == GlassesDisplayLayout.FULL_SBS_3D
        // Only FULL_SBS_3D and MONO_2D are accepted; any other layout returns false.
        if (!stereo && profile.layout != GlassesDisplayLayout.MONO_2D) return false
        return sendIvrDisplayMode(arpara, stereo) { command, value ->
            val payload = NativeBridge.buildIvrControlCommand(command, value)
            // A command counts as sent only if the reported byte count equals the full payload
            // length.
            transport.sendFeature(payload) == payload.size
        }
    }

    @Synchronized
    override fun close() {
        transport.close {
            // The finally block makes the session close even when releasing the interface throws.
            try {
                usb.release(hidInterface)
            } finally {
                usb.close()
            }
        }
    }
}
