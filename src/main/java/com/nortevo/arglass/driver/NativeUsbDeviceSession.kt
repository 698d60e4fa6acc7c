/*
 * Runs USB work for one device through a native session built on the file descriptor of an Android
 * UsbDeviceConnection. The constructor opens the device and creates the native handle, and it
 * fails if either step fails. Each later call passes that handle to NativeBridge, along with
 * interface IDs or endpoint addresses taken from the Android USB objects. close() releases both
 * layers only once.
 */
package com.nortevo.arglass.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.nortevo.arglass.NativeBridge

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * openDevice returns null when the device cannot be opened, and that null becomes an
 * IllegalArgumentException before any native work starts.
 */
internal class NativeUsbDeviceSession(usbManager: UsbManager, device: UsbDevice) : Closeable {
    private val connection: UsbDeviceConnection = usbManager.openDevice(device)
        ?: throw IllegalArgumentException("Cannot open USB device")

    // The connection is closed again if the native session cannot be created.
    internal val handle = try {
        // A zero handle counts as failure: takeIf turns it into null and error() throws
        // IllegalStateException, which the catch below also handles.
        NativeBridge.createUsbSession(connection.fileDescriptor, device.vendorId, device.productId)
            .takeIf { it != 0L } ?: error("Cannot create native USB session")
    } catch (throwable: Throwable) {
        connection.close()
        throw throwable
    }
    private val closed = AtomicBoolean(false)

    fun claim(usbInterface: UsbInterface): Boolean =
        NativeBridge.usbClaimInterface(handle, usbInterface.id)

    fun deviceSpeed(): Int = NativeBridge.usbDeviceSpeed(handle)
    fun release(usbInterface: UsbInterface) {
        NativeBridge.usbReleaseInterface(handle, usbInterface.id)
    }
    fun clearHalt(endpoint: UsbEndpoint): Int = NativeBridge.usbClearHalt(handle, endpoint.address)

    /**
     * The interrupt flag comes from the endpoint type, so an endpoint of type
     * USB_ENDPOINT_XFER_INT passes true and any other type passes false.
     */
    fun transfer(
        endpoint: UsbEndpoint,
        buffer: ByteArray,
        timeoutMs: Int,
        streaming: Boolean = false
    ): Int = NativeBridge.usbEndpointTransfer(
        handle, endpoint.address, endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT,
        buffer, timeoutMs, streaming
    )

    /**
     * Unlike transfer(), this passes false for the interrupt flag whatever the endpoint's type is.
     */
    fun bulkTransfer(
        endpoint: UsbEndpoint,
        buffer: ByteArray,
        timeoutMs: Int,
        streaming: Boolean = false
    ): Int = NativeBridge.usbEndpointTransfer(handle, endpoint.address, false, buffer, timeoutMs, streaming)

    fun recordControlInput(endpoint: UsbEndpoint, buffer: ByteArray, length: Int) {
        NativeBridge.usbRecordControlInput(handle, endpoint.address, buffer, length)
    }

    fun control(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray,
        timeoutMs: Int
    ): Int = NativeBridge.usbControlTransfer(
        handle, requestType, request, value, index, buffer, timeoutMs
    )

    override fun close() {
        // compareAndSet lets only the first call tear down. The native session is closed first,
        // while the descriptor it was created from is still open.
        if (closed.compareAndSet(false, true)) {
            NativeBridge.closeUsbSession(handle)
            connection.close()
        }
    }
}
