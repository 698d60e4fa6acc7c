/*
 * Finds and prepares USB links for AVC video: picking a hardware codec that fits a video mode,
 * locating an attached accessory by its strings, selecting the single attached device, switching
 * it through native code, and claiming its vendor bulk interface. These are free functions and
 * extensions on Context, UsbManager, UsbDevice and UsbDeviceConnection, with no shared state
 * beyond constants and one intent filter.
 */
package com.nortevo.usbvideo

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

private const val RECEIVER_HOST = "USB-C H.264 Receiver"
private const val SENDER_HOST = "USB-C H.264 Sender"
private const val MANUFACTURER = "BiggerDroid"
private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
// Desired fallback order only.
internal val frameRates = intArrayOf(120, 60, 30)
private val usbStateFilter = IntentFilter("android.hardware.usb.action.USB_STATE")

/**
 * Returns the first regular codec, in list order, that matches the encoder flag, is
 * hardware-backed (flags from API 29, name prefixes before that), lists AVC, accepts surface input
 * when encoding, and supports the mode's size, or size and fps when matchRate is set; a capability
 * exception counts as unsupported. Example: a 1920x1080 mode at 120 fps with matchRate calls
 * areSizeAndRateSupported(1920, 1080, 120.0).
 */
internal fun codec(mode: UsbVideoMode, encoder: Boolean, matchRate: Boolean = false): MediaCodecInfo? =
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
        if (info.isEncoder != encoder) return@firstOrNull false
        val name = info.name.lowercase()
        val trusted = if (Build.VERSION.SDK_INT >= 29) info.isHardwareAccelerated && !info.isSoftwareOnly
        else !name.startsWith("omx.google.") && !name.startsWith("c2.android.") && !name.startsWith("omx.ffmpeg.")
        trusted && info.supportedTypes.any { it.equals(MIME, ignoreCase = true) } &&
            runCatching {
                val codecCapabilities = info.getCapabilitiesForType(MIME)
                val capabilities = codecCapabilities.videoCapabilities ?: return@runCatching false
                (!encoder || MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in
                    codecCapabilities.colorFormats) &&
                    if (matchRate) capabilities.areSizeAndRateSupported(mode.width, mode.height, mode.fps.toDouble())
                    else capabilities.isSizeSupported(mode.width, mode.height)
            }.getOrDefault(false)
    }

internal fun Context.usbManager(): UsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
/**
 * Keeps the first accessory matching MANUFACTURER, model and version "1" unless the sticky
 * USB_STATE broadcast, read by registering a null receiver, reports connected or configured as
 * false; with no sticky broadcast, or with the extras absent, the accessory is kept.
 */
internal fun UsbManager.findConnectedAccessory(context: Context, model: String): UsbAccessory? =
    accessoryList
        ?.firstOrNull { it.manufacturer == MANUFACTURER && it.model == model && it.version == "1" }
        ?.takeIf { accessory ->
            context.registerReceiver(null, usbStateFilter)
                ?.let { it.getBooleanExtra("connected", true) &&
                    it.getBooleanExtra("configured", true) } != false
        }

// Google's vendor ID with the Android accessory-mode product IDs.
internal fun UsbDevice.isAccessory(): Boolean =
    vendorId == 0x18D1 && productId in 0x2D00..0x2D01

// The single attached device, if it is already in accessory mode or exposes a
// still-image, miscellaneous or vendor-specific interface.
internal fun UsbManager.connectedDevice(): UsbDevice? = deviceList.values.singleOrNull()?.takeIf { device ->
    device.isAccessory() || (0 until device.interfaceCount).any { index ->
        device.getInterface(index).interfaceClass in setOf(UsbConstants.USB_CLASS_STILL_IMAGE, UsbConstants.USB_CLASS_MISC, UsbConstants.USB_CLASS_VENDOR_SPEC)
    }
}

/**
 * Opens the device only for the native switch call, then closes the connection whether or not it
 * succeeds; a null from openDevice becomes an error.
 */
internal fun UsbManager.switchAccessory(device: UsbDevice, model: String, description: String) {
    val connection = openDevice(device) ?: error("Cannot open the connected USB device")
    connection.useConnection { if (!NativeUsbVideo.switchAccessory(fileDescriptor, model, description)) error("The connected device did not enter Android USB Accessory mode") }
}

/**
 * Closes the connection even when block throws, and returns block's result.
 */
private inline fun <T> UsbDeviceConnection.useConnection(block: UsbDeviceConnection.() -> T): T = try { block() } finally { close() }

internal fun UsbDeviceConnection.claimBulk(device: UsbDevice): BulkEndpoints {
    // Takes the first interface whose class and subclass are vendor-specific and whose protocol is
    // 0.
    val iface = (0 until device.interfaceCount).map(device::getInterface).firstOrNull {
        it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
            it.interfaceSubclass == UsbConstants.USB_SUBCLASS_VENDOR_SPEC &&
            it.interfaceProtocol == 0
    } ?: error("USB accessory has no data interface")
    // Yields the address of the first bulk endpoint in the given direction, not the endpoint
    // object.
    fun endpoint(direction: Int) = (0 until iface.endpointCount).map(iface::getEndpoint).firstOrNull {
        it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction
    }?.address ?: error("USB accessory has no bulk endpoint")
    // Both endpoints are resolved before the claim, so a missing endpoint fails without claiming;
    // force false leaves any kernel driver attached.
    val endpoints = BulkEndpoints(endpoint(UsbConstants.USB_DIR_IN), endpoint(UsbConstants.USB_DIR_OUT))
    check(claimInterface(iface, false)) { "Cannot claim the USB-C video interface" }
    return endpoints
}
