/*
 * Wraps a USB peer, either a device attached in host mode or an accessory, each with a string key
 * built from the device name or from the accessory's model and version.
 */
package com.nortevo.usbvideo

import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice

internal sealed interface UsbVideoPeer {
    val discoveryKey: String

    class Device(val device: UsbDevice) : UsbVideoPeer {
        override val discoveryKey: String = "device:${device.deviceName}"
    }

    class Host(val accessory: UsbAccessory) : UsbVideoPeer {
        override val discoveryKey: String = "host:${accessory.model}:${accessory.version}"
    }
}
