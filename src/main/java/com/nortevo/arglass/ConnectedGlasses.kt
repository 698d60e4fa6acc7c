/*
 * Pairs a glasses endpoint with its model and exposes USB views of it; the secondary constructor
 * wraps a USB device and its components into a USB endpoint.
 */
package com.nortevo.arglass

import android.hardware.usb.UsbDevice

data class ConnectedGlasses(
    val endpoint: GlassesEndpoint,
    val model: GlassesModel,
) {
    constructor(
        device: UsbDevice,
        model: GlassesModel,
        devices: List<UsbDevice> = listOf(device),
    ) : this(GlassesEndpoint.Usb(device, devices), model)

    val connectionId: String get() = endpoint.connectionId
    val usbDevice: UsbDevice? get() = (endpoint as? GlassesEndpoint.Usb)?.primary
    val devices: List<UsbDevice> get() = (endpoint as? GlassesEndpoint.Usb)?.components.orEmpty()
    /**
     * Throws for non-USB endpoints; check usbDevice for null first.
     */
    val device: UsbDevice get() =
        usbDevice ?: throw IllegalArgumentException("This glasses connection is not USB")
}
