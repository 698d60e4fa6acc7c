/*
 * Sends H.264 video, and optionally PCM audio, to a USB-C receiver through a native sender handle.
 * The companion picks a peer and opens the accessory or device, waiting for the receiver's
 * Accessory mode where needed. It then probes the receiver for a mode and tries frame rates until
 * a hardware encoder and native input surface start. The resulting instance owns the handle, the
 * surface and the USB link until close releases all three.
 */
package com.nortevo.usbvideo

import android.content.Context
import android.view.Surface
import java.io.Closeable
import java.nio.ByteBuffer

internal class UsbVideoSender private constructor(
    private val handle: Long,
    val surface: Surface,
    val mode: UsbVideoMode,
    val audioEnabled: Boolean,
    private val link: AutoCloseable
) : Closeable {

    /**
     * Reports failure once closed or when the native state is negative; it is read under the same
     * lock as pushPcm and close.
     */
    @get:Synchronized
    val failed: Boolean get() = closed || NativeUsbVideo.state(handle) < 0

    private var closed = false

    @Synchronized
    fun pushPcm(pcm: ByteBuffer, offset: Int, size: Int, captureUs: Long) {
        // Audio is silently dropped after close or when the sender was opened without audio, so
        // callers need no checks of their own.
        if (closed || !audioEnabled) return
        NativeUsbVideo.pushPcm(handle, pcm, offset, size, captureUs)
    }

    override fun close() {
        // Only the closed flag is set under the lock, so a second close returns at once while the
        // release steps run outside it.
        synchronized(this) {
            if (closed) return
            closed = true
        }
        surface.release()
        try {
            NativeUsbVideo.close(handle)
        } finally {
            // The link is closed even if the native close throws.
            link.close()
        }
    }

    companion object {
        /**
         * A matching accessory takes precedence over any other connected device; null means
         * nothing usable is attached.
         */
        fun peer(context: Context): UsbVideoPeer? {
            val usb = context.usbManager()
            usb.findConnectedAccessory(context, "USB-C H.264 Receiver")?.let { return UsbVideoPeer.Host(it) }
            usb.connectedDevice()?.let { return UsbVideoPeer.Device(it) }
            return null
        }

        fun open(context: Context, peer: UsbVideoPeer, audioEnabled: Boolean): UsbVideoSender {
            val usb = context.usbManager()
            UsbPermission(context).use { permission ->
                if (peer is UsbVideoPeer.Host) {
                    val accessory = usb.findConnectedAccessory(context, "USB-C H.264 Receiver")
                        ?: error("BiggerDroid TV accessory disconnected")
                    permission.await(usb, accessory)
                    val descriptor = usb.openAccessory(accessory) ?: error("Cannot open the BiggerDroid TV accessory")
                    // In the accessory case the opened descriptor itself is the link, and -1 is
                    // passed for both endpoints.
                    return connect(descriptor, descriptor.fd, BulkEndpoints(-1, -1), audioEnabled)
                }
                val selected = (peer as UsbVideoPeer.Device).device
                var device = usb.connectedDevice() ?: error("USB-C device disconnected")
                // A device that is already in Accessory mode is accepted even under a new name,
                // since the switch can change how it enumerates.
                if (device.deviceName != selected.deviceName && !device.isAccessory()) {
                    error("USB-C device changed")
                }
                if (!device.isAccessory()) {
                    permission.await(usb, device)
                    usb.switchAccessory(device, "USB-C H.264 Sender", "BiggerDroid USB video")
                }
                // Polls up to 40 times, 250 ms apart, about 10 seconds, for a connected device
                // that reports Accessory mode.
                device = await(attempts = 40, failure = "USB Direct receiver did not enter Accessory mode") {
                    usb.connectedDevice()?.takeIf { it.isAccessory() }
                }
                // Permission is requested again for the device found after the switch.
                permission.await(usb, device)
                val connection = usb.openDevice(device) ?: error("Cannot open the USB-C receiver")
                val endpoints = try {
                    connection.claimBulk(device)
                } catch (error: Exception) {
                    // The connection is closed here because connect has not yet taken ownership of
                    // it.
                    connection.close()
                    throw error
                }
                return connect({ connection.close() }, connection.fileDescriptor, endpoints, audioEnabled)
            }
        }

        /**
         * Takes ownership of link: it passes to the sender on success and is closed on any
         * failure, including the final error.
         */
        private fun connect(
            link: AutoCloseable,
            fd: Int,
            endpoints: BulkEndpoints,
            audioEnabled: Boolean
        ): UsbVideoSender { try {
        // Waits up to 90 polls, about 22.5 seconds, for the receiver to answer the probe with
        // three mode values.
        val mode = await(attempts = 90, failure = "Start USB Direct reception on BiggerDroid TV") {
            val values = NativeUsbVideo.probe(fd, endpoints.input, endpoints.output) ?: return@await null
            UsbVideoMode(values[0], values[1], values[2])
        }
        // Tries each listed rate not above the probed one, in list order. For example, with 60,
        // 30, 24 listed and 30 probed, 30 is tried first, then 24.
        for (fps in frameRates.filter { it <= mode.fps }) {
            val candidate = mode.copy(fps = fps)
            val encoder = codec(candidate, encoder = true, matchRate = true) ?: continue
            val handle = NativeUsbVideo.sender(
                fd,
                endpoints.output,
                candidate.width,
                candidate.height,
                candidate.fps,
                encoder.name,
                audioEnabled
            )
            if (handle == 0L) continue
            val surface = NativeUsbVideo.inputSurface(handle)
            if (surface == null) {
                // A handle without an input surface is closed before the next rate is tried, so no
                // native sender leaks.
                NativeUsbVideo.close(handle)
                continue
            }
            return UsbVideoSender(handle, surface, candidate, audioEnabled, link)
        }
        error("Cannot start a hardware USB-C H.264 encoder for $mode")
    } catch (error: Throwable) {
        link.close()
        throw error
    } }

        private fun <T : Any> await(
            attempts: Int,
            failure: String,
            poll: () -> T?
        ): T {
            // Returns the first non-null poll result; a null is followed by a 250 ms sleep, even
            // after the last attempt before failing.
            repeat(attempts) {
                poll()?.let { return it }
                Thread.sleep(250)
            }
            error(failure)
        }
    }
}
