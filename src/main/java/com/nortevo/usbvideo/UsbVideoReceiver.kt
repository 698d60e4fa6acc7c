/*
 * Receives H.264 video over USB on one worker thread and renders it to a Surface through a native
 * receiver, reporting the frame rate and errors to a listener on the main thread. The worker polls
 * every 250 ms. It opens an attached accessory, or a device already acting as an accessory, or
 * asks any other device once to switch into accessory mode. While a link is open, receive polls
 * the native state every 60 ms. close sets a volatile flag that every loop checks and interrupts
 * the worker.
 */
package com.nortevo.usbvideo

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.limelight.codec.MediaTekDecoder
import com.limelight.codec.StreamingDecoderTuning
import java.io.Closeable
import java.util.concurrent.Executors
import kotlin.io.use

class UsbVideoReceiver(
    context: Context,
    private val surface: Surface,
    width: Int,
    height: Int,
    maxFps: Int,
    private val listener: Listener,
) : Closeable {
    fun interface Listener {
        fun onState(frameRate: Int, error: String?)
    }

    /**
     * Computed eagerly, so the decoder search in forOutput runs on the constructing thread.
     */
    val mode = UsbVideoMode.forOutput(width, height, maxFps)

    private val appContext = context.applicationContext
    private val manager = appContext.usbManager()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread means run and receive never overlap, so only one native receiver exists at a
     * time.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @Volatile
    private var closed = false

    init {
        worker.execute {
            try {
                // UsbPermission is closed whether run returns or throws, and any error thrown in
                // run ends the worker after its message is published with a frame rate of 0.
                UsbPermission(appContext).use(::run)
            } catch (error: Exception) {
                // After close, the interrupt from shutdownNow surfaces here as an exception and is
                // not reported.
                if (!closed) {
                    publish(0, error.message ?: "USB Direct stopped")
                }
            }
        }
    }

    private fun run(permission: UsbPermission) {
        // Prefers a hardware decoder for the mode's size and rate and falls back to one for its size.
        val codec = codec(mode, encoder = false, matchRate = true)
            ?: codec(mode, encoder = false)
            ?: error("Hardware H.264 decoder unavailable for $mode")
        // The dedicated variant is kept only if it supports the mode's exact width, height and
        // rate; otherwise it is null.
        val dedicated = MediaTekDecoder.dedicatedVariant(codec.name, "video/avc").takeIf {
            it != null && MediaTekDecoder.supports(it, "video/avc", mode.width, mode.height, mode.fps)
        }
        val tuning = StreamingDecoderTuning.nativeTuning(codec.name, dedicated)
        // Slot 0 falls back to the chosen decoder's name when the native tuning leaves it empty.
        if (tuning[0] == null) {
            tuning[0] = codec.name
        }
        // Holds the name of the device already asked to switch, so it is not asked again on every
        // pass; it is cleared after a link ends or when no device is present.
        var requestedAccessory: String? = null

        while (!closed) {
            val display = manager.findConnectedAccessory(appContext, "USB-C H.264 Sender")
            val requester = manager.connectedDevice()
            when {
                display != null -> {
                    permission.await(manager, display)
                    if (closed) return
                    val descriptor = manager.openAccessory(display)
                        ?: error("Cannot open the BiggerDroid USB accessory")
                    descriptor.use {
                        // An accessory descriptor has no bulk endpoints to claim, so -1 is passed
                        // for both.
                        receive(it.fd, BulkEndpoints(-1, -1), tuning)
                    }
                    // If the peer is still attached after receive returns, the link failed with
                    // the cable in, so the worker stops with an error instead of retrying.
                    if (manager.findConnectedAccessory(
                            appContext,
                            "USB-C H.264 Sender",
                        ) != null
                    ) {
                        error("USB Direct link stopped. Reconnect the cable.")
                    }
                    // A detached cable is a normal end: 0 is published and the loop waits for the
                    // next peer.
                    publish(0)
                    requestedAccessory = null
                }
                requester != null && requester.isAccessory() -> {
                    permission.await(manager, requester)
                    if (closed) return
                    val connection = manager.openDevice(requester)
                        ?: error("Cannot open the USB-C video device")
                    try {
                        receive(connection.fileDescriptor, connection.claimBulk(requester), tuning)
                    } finally {
                        connection.close()
                    }
                    if (requester.deviceName in manager.deviceList) {
                        error("USB Direct link stopped. Reconnect the cable.")
                    }
                    publish(0)
                    requestedAccessory = null
                }
                requester != null && requester.deviceName != requestedAccessory -> {
                    permission.await(manager, requester)
                    if (closed) return
                    manager.switchAccessory(
                        requester,
                        "USB-C H.264 Receiver",
                        "BiggerDroid TV USB video",
                    )
                    requestedAccessory = requester.deviceName
                }
                requester == null -> requestedAccessory = null
            }
            Thread.sleep(250)
        }
    }

    private fun receive(fd: Int, endpoints: BulkEndpoints, tuning: Array<String?>) {
        val native = NativeUsbVideo.receiver(
            fd,
            endpoints.input,
            endpoints.output,
            surface,
            mode.width,
            mode.height,
            mode.fps,
            tuning,
        )
        // A zero handle means the native receiver failed to start.
        if (native == 0L) error("Cannot start USB-C video input")
        try {
            var publishedFrameRate = 0
            while (!closed) {
                val frameRate = NativeUsbVideo.state(native)
                // A negative state means the native side ended the stream, and the caller then
                // checks whether the cable is still attached.
                if (frameRate < 0) return
                // Publishes only changes; starting from 0 means the first nonzero rate is always
                // reported.
                if (frameRate != publishedFrameRate) {
                    publish(frameRate)
                    publishedFrameRate = frameRate
                }
                Thread.sleep(60)
            }
        } finally {
            // The native receiver is released on the worker even when the loop ends by interrupt
            // or exception.
            NativeUsbVideo.close(native)
        }
    }

    private fun publish(frameRate: Int, error: String? = null) {
        // Checked again on the main thread because close can run between the post and its
        // execution.
        main.post { if (!closed) listener.onState(frameRate, error) }
    }

    override fun close() {
        closed = true
        // Does not wait for the worker, so native cleanup finishes asynchronously in receive's
        // finally block.
        worker.shutdownNow()
    }

    companion object {
        /**
         * True if the device offers either USB host or USB accessory mode.
         */
        @JvmStatic
        fun supported(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)
    }
}
