package com.nortevo

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

/** A USB device as the host's USB service reports it, with one configuration of the given interface classes. */
fun usbDevice(vendorId: Int, productId: Int, productName: String, vararg interfaceClasses: Int): UsbDevice {
    val configuration = UsbConfiguration(1, null, 0, 0).apply {
        setInterfaces(interfaceClasses.mapIndexed { id, kind -> UsbInterface(id, 0, null, kind, 0, 0) }.toTypedArray())
    }
    return UsbDevice.Builder(
        "/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, null, productName, "1.0",
        arrayOf(configuration), null, false, false, false, false, false,
    ).build(object : IUsbSerialReader {
        override fun getSerial(packageName: String?) = ""
        override fun asBinder() = null
    })
}
