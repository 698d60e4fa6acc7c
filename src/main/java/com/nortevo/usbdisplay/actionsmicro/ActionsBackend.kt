/*
 * Drives USB display devices picked out by vendor id, product id and HID interfaces. Each attach
 * becomes a control handshake, and once the device answers the launch request it becomes an output
 * that can be opened as an AVC video stream. Public entry points run their work on one
 * HandlerThread through serial, and transport callbacks are queued onto it through event. Control
 * messages go to message, which records the resolution and EDID modes, sends app-launched once a
 * size is known, and marks the device launched when that request is answered. start sets the
 * callbacks used by later calls, and close stops the thread last.
 */
package com.nortevo.usbdisplay.actionsmicro

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Surface
import com.nortevo.usbdisplay.DisplayMode
import com.nortevo.usbdisplay.DisplayOutput
import com.nortevo.usbdisplay.DisplaySession
import com.nortevo.usbdisplay.FrameStats
import com.nortevo.usbdisplay.UsbDisplayBackend
import com.nortevo.usbdisplay.nativeio.AvcDiagnostics
import com.nortevo.usbdisplay.nativeio.NativeAvcSession
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.json.JSONObject

class ActionsBackend : UsbDisplayBackend {
    override val id = "actionsmicro"

    /**
     * The thread starts at construction. Once close quits it, handler.post returns false, so
     * serial fails its check.
     */
    private val thread = HandlerThread("Actions").apply { start() }
    val handler = Handler(thread.looper)
    private val devices = mutableMapOf<String, Device>()
    private var changed: () -> Unit = {}
    private var failed: (String) -> Unit = {}
    private var nextOutput = 0
    private var closed = false

    // Runs the block on the worker thread and waits for its result.
    private fun <T> serial(block: () -> T): T {
        // A call from the worker runs inline. Waiting on a task queued to the worker from the
        // worker itself would deadlock, for example when open calls outputs().
        if (Looper.myLooper() == handler.looper) return block()
        val task = FutureTask(block)
        check(handler.post(task)) { "Actions worker stopped" }
        try {
            return task.get()
        } catch (error: ExecutionException) {
            // Unwraps the exception so callers see the block's own error instead of
            // ExecutionException.
            throw error.cause ?: error
        }
    }

    private fun event(owner: Device, block: () -> Unit) {
        handler.post {
            // Drops callbacks that arrive after close, or after this Device was removed or
            // replaced under the same device name.
            if (closed || devices[owner.name] != owner) return@post
            try {
                block()
            } catch (error: Exception) {
                Log.e("UsbActions", "Device failed", error)
                failed("Actions: ${error.message}")
                // A failure in any queued callback, including transport errors rethrown by the
                // block, tears down only this device.
                disconnect(owner)
            }
        }
    }

    override fun supports(device: UsbDevice) = matches(device)

    override fun start(changed: () -> Unit, failed: (String) -> Unit) {
        serial {
            this.changed = changed
            this.failed = failed
        }
    }

    override fun attach(device: UsbDevice, connection: UsbDeviceConnection) {
        serial {
            // A device name can be attached only once until it is detached.
            check(!closed && device.deviceName !in devices)
            // nextOutput only grows, so ids such as actionsmicro:1 and actionsmicro:2 are never
            // reused after a detach.
            val owner = Device(device.deviceName, "actionsmicro:${++nextOutput}")
            // The lambdas read owner.usb and owner.control only when they are called, so both
            // lateinit fields must be set before the handshake request below.
            owner.control = ActionsControl(
                { owner.usb.sendControl(it) },
                { message(owner, it) })
            owner.usb = ActionsUsbTransport(connection, device,
                { bytes -> event(owner) { owner.control.receive(bytes) } },
                { error -> event(owner) { throw error } })
            // Registered before the handshake so that replies pass the ownership check in event.
            devices[owner.name] = owner
            try {
                owner.control.request("get-handshake", platform())
                // Heartbeat once a second while the device stays attached.
                handler.post(object : Runnable {
                    private var ticks = 0
                    override fun run() {
                        // The loop stops rescheduling itself once the device is gone or the
                        // backend is closed.
                        if (closed || devices[owner.name] != owner) return
                        try {
                            owner.control.notify("heartbeat",
                                JSONObject().put("session-id", owner.session))
                            // Transport metrics are logged on every fifth tick, about every five
                            // seconds.
                            if (++ticks % 5 == 0) {
                                Log.i("UsbActions", "${owner.outputId}: ${owner.usb.metrics()}")
                            }
                            handler.postDelayed(this, 1000)
                        } catch (error: Exception) {
                            failed("Actions heartbeat: ${error.message}")
                            disconnect(owner)
                        }
                    }
                })
            } catch (error: Exception) {
                // A failed handshake leaves no half-attached device, and the error still reaches
                // the caller.
                disconnect(owner)
                throw error
            }
        }
    }

    private fun platform() = JSONObject()
        .put("platform", "windows")
        .put("platform-machine-name", Build.MODEL.take(15))
        .put("product-type", "QuattroTx CT10")

    private fun message(owner: Device, msg: JSONObject) {
        val method = msg.optString("method")
        // Replies carry data under result and notifications under params; whichever is present is
        // read.
        val params = msg.optJSONObject("params") ?: msg.optJSONObject("result") ?: JSONObject()
        if (method != "heartbeat") Log.i("UsbActions", "Control ${msg.toString().take(1400)}")
        // Both sizes must be positive, so a message with width 1920 and no height keeps the
        // earlier values.
        if (params.optInt("res-width") > 0 && params.optInt("res-height") > 0) {
            owner.width = params.getInt("res-width")
            owner.height = params.getInt("res-height")
        }
        if (method == "common.data_passthrough" && params.optInt("id") == 101) {
            owner.modes = edidModes(Base64.decode(params.getString("data"), Base64.DEFAULT))
            Log.i("UsbActions", "EDID modes=${owner.modes}")
        }
        // app-launched is sent at most once, on the first message after both sizes are known; its
        // request id is kept to match the reply.
        if (owner.launchedId == null && owner.width > 0 && owner.height > 0) {
            owner.launchedId = owner.control.request("app-launched",
                platform().put("res-width", owner.width).put("res-height", owner.height))
        }
        // Only a reply carrying result with that id marks the device launched. Until then,
        // outputs() leaves it out.
        if (owner.launchedId != null && msg.optInt("id", -1) == owner.launchedId && msg.has("result")) {
            owner.launched = true
            owner.control.notify("app_tx_mouse_icon_change", JSONObject().put("cursor_base64_data", ""))
            owner.control.notify("common.data_passthrough",
                JSONObject().put("id", 103).put("size", 1).put("data", "AQ=="))
            owner.control.request("notify-projection-started")
        }
        // Listeners are notified for every control message, heartbeats included.
        changed()
    }

    override fun outputs() = serial {
        // Only EDID modes matching the reported resolution are offered. With EDID modes 1920x1080
        // and 1280x720 and a resolution of 1920x1080, one mode remains; with no match the list is
        // empty and open's require fails.
        devices.values.filter { it.launched }.map { owner ->
            DisplayOutput(
                owner.outputId,
                "Actions USB Display",
                owner.modes.filter { it.width == owner.width && it.height == owner.height },
            )
        }
    }

    override fun open(outputId: String, mode: DisplayMode): DisplaySession = serial {
        val owner = devices.values.single { it.outputId == outputId }
        // The mode must be offered by a launched output.
        require(mode in outputs().single { it.id == outputId }.modes)
        // A device carries at most one stream at a time.
        check(owner.stream == null) { "Output already in use" }
        Stream(owner, mode).also { owner.stream = it }
    }

    private fun disconnect(owner: Device) {
        // Repeated calls return early, because only the first one finds this owner in the map.
        if (devices.remove(owner.name) != owner) return
        try {
            owner.usb.close()
        } finally {
            // The stream is closed and listeners notified even if usb.close throws. The device is
            // already removed, so Stream.close skips finishVideo and the stop notice.
            owner.stream?.close()
            changed()
        }
    }

    override fun detach(deviceName: String) {
        serial { devices[deviceName]?.let(::disconnect) }
    }

    override fun close() {
        try {
            serial {
                // Set before disconnecting so that queued events and heartbeats drop out.
                closed = true
                devices.values.toList().forEach(::disconnect)
            }
        } finally {
            // Runs even if serial throws: queued work is cleared, then the thread is quit and
            // joined.
            handler.removeCallbacksAndMessages(null)
            thread.quitSafely()
            thread.join()
        }
    }

    private class Device(val name: String, val outputId: String) {
        val session = UUID.randomUUID().toString()
        lateinit var usb: ActionsUsbTransport
        lateinit var control: ActionsControl
        var width = 0
        var height = 0
        var launchedId: Int? = null
        var launched = false
        var modes: List<DisplayMode> = emptyList()
        var stream: Stream? = null
    }

    private inner class Stream(private val owner: Device, override val mode: DisplayMode) :
        DisplaySession, AvcDiagnostics {
        private var stopped = false
        /**
         * The frame rate is capped at 60, so a 75 Hz mode is encoded at 60.
         */
        private val video = NativeAvcSession(owner.usb.handle, mode, minOf(mode.refreshHz, 60), 18_000_000, true)

        init {
            try {
                owner.control.request("notify-projection-started")
                video.start()
            } catch (error: Throwable) {
                video.close()
                throw error
            }
        }

        override val surface: Surface
            get() = video.surface

        override fun stats() = video.stats()
        override fun captureAvc() = video.captureAvc()
        override fun capturedAvc() = video.capturedAvc()

        /**
         * Runs on the worker thread; stopped makes repeated closes no-ops.
         */
        override fun close() = serial {
            if (stopped) return@serial
            stopped = true
            video.close()
            // The stop is sent only while the device is still attached, since disconnect has
            // already closed the transport.
            if (devices[owner.name] == owner) {
                owner.usb.finishVideo()
                owner.control.notify("notify-projection-stopped")
            }
            // Frees the slot so open can create a new stream.
            if (owner.stream == this) owner.stream = null
        }
    }

    companion object {
        // The device exposes exactly two HID interfaces with ids 0 and 1.
        fun matches(device: UsbDevice) =
            device.vendorId == 0x1de1 && device.productId == 0xf201 &&
                (0 until device.interfaceCount).map(device::getInterface)
                    .count { it.interfaceClass == UsbConstants.USB_CLASS_HID && it.id in 0..1 } == 2
    }
}
