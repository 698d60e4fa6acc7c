/*
 * Holds one USB interface with its input endpoint, optional output endpoint and transport kind.
 */
package com.nortevo.arglass.driver.viture.raw

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

data class VitureV1Channel(
    val usbInterface: UsbInterface,
    val input: UsbEndpoint,
    val output: UsbEndpoint?,
    val kind: Kind,
) {
    enum class Kind { CDC_DATA, BULK, HID }

    /**
     * Gives a debug label such as "iface2/bulk in=0x81 out=none".
     */
    val label: String
        get() = "iface${usbInterface.id}/${kind.name.lowercase()} in=0x${input.address.toString(16)} out=" +
            (if (output != null) "0x${output.address.toString(16)}" else "none")
}
