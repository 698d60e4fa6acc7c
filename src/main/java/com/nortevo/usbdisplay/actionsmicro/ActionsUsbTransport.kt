/*
 * Claims HID interface 0 for control and interface 1 for video, then opens a native handle on
 * their interrupt endpoints. A reader thread passes control packets to the received callback,
 * while sends and metrics use the same handle. close sets the handle to zero, which ends the
 * reader loop, then frees the native handle and releases each interface that was claimed. A
 * failure during setup runs the same cleanup before the error is rethrown.
 */
package com.nortevo.usbdisplay.actionsmicro

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface

import com.nortevo.usbdisplay.nativeio.NativeUsb

import java.util.concurrent.atomic.AtomicLong

class ActionsUsbTransport(
    private val connection: UsbDeviceConnection,
    device: UsbDevice,
    private val received: (ByteArray) -> Unit,
    private val failed: (Exception) -> Unit,
) : AutoCloseable {
    /**
     * single throws unless exactly one interface matches, and this happens before init, when
     * nothing is claimed yet.
     */
    private val control =
             (0 until device.interfaceCount).map(device::getInterface).single { it.id == 0 && it.interfaceClass == UsbConstants.USB_CLASS_HID }
    private val video =
         (0 until device.interfaceCount).map(device::getInterface).single { it.id == 1 && it.interfaceClass == UsbConstants.USB_CLASS_HID }
    /**
     * Zero means no open handle, and getAndSet in close lets the native close run at most once.
     */
    private val nativeHandle = AtomicLong()
    val handle get() = nativeHandle.get()
    private var controlClaimed = false
    private var videoClaimed = false
    private var reader: Thread? = null

    init {
        try {
            check(connection.claimInterface(control, true))
            controlClaimed = true
            check(connection.claimInterface(video, true))
            videoClaimed = true
            // Each direction must match exactly one interrupt endpoint.
            fun endpoint(intf: UsbInterface, direction: Int) =
                (0 until intf.endpointCount).map(intf::getEndpoint).single { it.direction == direction && it.type == UsbConstants.USB_ENDPOINT_XFER_INT }.address
            nativeHandle.set(
                NativeUsb.createActions(
                    connection.fileDescriptor,
                    endpoint(control, UsbConstants.USB_DIR_IN),
                    endpoint(control, UsbConstants.USB_DIR_OUT),
                    endpoint(video, UsbConstants.USB_DIR_OUT),
                ),
            )
            reader = Thread({
                val buffer = ByteArray(65536)
                try {
                    // The loop ends once close zeroes the handle, and the read timeout makes it
                    // check the handle again.
                    while (handle != 0L) {
                        val length = NativeUsb.readControl(handle, buffer, 250)
                        // Copying only the filled part lets the callback keep the bytes while the
                        // buffer is reused.
                        if (length > 0) received(buffer.copyOf(length))
                    }
                } catch (e: Exception) {
                    // Errors raised after close are dropped, and only errors on a live handle
                    // reach failed.
                    if (handle != 0L) failed(e)
                }
            }, "Actions-Control").also(Thread::start)
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    fun sendControl(bytes: ByteArray) = NativeUsb.sendControl(handle, bytes)
    fun finishVideo() = NativeUsb.finishVideo(handle)
    fun metrics() = NativeUsb.metrics(handle)

    override fun close() {
        val current = nativeHandle.getAndSet(0)
        // Skips the join when called from the reader thread itself, which would otherwise wait on
        // itself. Joined first, so no control read still runs on the handle that is freed.
        reader?.also { if (it != Thread.currentThread()) it.join() }
        if (current != 0L) NativeUsb.close(current)
        if (videoClaimed) connection.releaseInterface(video).also { videoClaimed = false }
        if (controlClaimed) connection.releaseInterface(control).also { controlClaimed = false }
    }
}
