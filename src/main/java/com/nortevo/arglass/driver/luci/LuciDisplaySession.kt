/*
 * Opens a USB session to a LUCI device and switches its display between 2D and full side-by-side
 * 3D by sending a HID feature report. Construction finds the first HID-class interface and claims
 * it, closing the native session again if the claim fails. After that, setDisplayProfile sends a
 * class control transfer to that interface, and close releases it and closes the session only
 * once.
 */
package com.nortevo.arglass.driver.luci

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import java.util.concurrent.atomic.AtomicBoolean

internal class LuciDisplaySession(
    usbManager: UsbManager,
    private val device: UsbDevice,
) : DriverSession {
    private val closed = AtomicBoolean(false)
    /**
     * A device with no HID-class interface throws here, before the native session below is
     * created.
     */
    private val hidInterface: UsbInterface = (0 until device.interfaceCount)
        .map { device.getInterface(it) }
        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
        ?: throw IllegalStateException("LUCI HID interface not found")
    private val usb = NativeUsbDeviceSession(usbManager, device)

    init {
        val claimed = usb.claim(hidInterface)
        // Closes the session before check throws, so a failed constructor does not leave the
        // device open.
        if (!claimed) usb.close()
        check(claimed) { "Cannot claim LUCI HID interface ${hidInterface.id}" }
    }

    override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean {
        // Only the two LuciDriver profile ids are accepted; any other profile returns false
        // without any transfer.
        val is3d = when (profile.id) {
            LuciDriver.twoDimensionalProfile.id -> false
            LuciDriver.fullSbs3dProfile.id -> true
            else -> return false
        }
        // The transfer uses requestType 0x20 | 0 | 0x01 = 0x21 and value (0x03 shl 8) | 0x02 =
        // 0x0302, which puts the feature report type in the high byte and report id 2 in the low
        // byte.
        val message = LuciDisplayProtocol.powerStateReport(is3d)
        // HID SET_REPORT (feature report) on the claimed interface.
        return usb.control(
            requestType = USB_TYPE_CLASS or UsbConstants.USB_DIR_OUT or
                USB_RECIP_INTERFACE,
            request = HID_SET_REPORT,
            value = (HID_FEATURE_REPORT shl 8) or HID_REPORT_ID,
            index = hidInterface.id,
            buffer = message,
            timeout = 1000,
        ) >= 0
    }

    override fun close() {
        // Only the first caller gets past this, so release and close run at most once.
        if (!closed.compareAndSet(false, true)) return
        usb.release(hidInterface)
        usb.close()
    }

    private companion object {
        const val USB_TYPE_CLASS = 0x20
        const val USB_RECIP_INTERFACE = 0x01
        const val HID_SET_REPORT = 0x09
        const val HID_FEATURE_REPORT = 0x03
        const val HID_REPORT_ID = 0x02
    }
}
