/*
 * Bridges USB devices to a native display driver and exposes each connected monitor as an output
 * that frames can be streamed to. Public calls are funneled through serial onto one worker
 * HandlerThread, which also runs the work that native callbacks post and the ImageReader frame
 * listener, so started, devices and the per-stream counters are touched only on that thread. The
 * heads map, keyed by encoder handle, is shared with native callbacks and guarded by encoderGate.
 * The expected order is start, then attach (which initializes the driver on first use), outputs,
 * open per output, and finally close.
 */
package com.nortevo.usbdisplay.displaylink

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.valrara.manager.NativeDriver
import com.valrara.manager.NativeDriverListener
import com.valrara.manager.display.DisplayMode as NativeDisplayMode
import com.valrara.manager.display.MonitorInfo
import com.nortevo.usbdisplay.DisplayMode
import com.nortevo.usbdisplay.DisplayOutput
import com.nortevo.usbdisplay.DisplaySession
import com.nortevo.usbdisplay.FrameStats
import com.nortevo.usbdisplay.UsbDisplayBackend
import java.io.File
import java.nio.ByteBuffer
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean

class DisplayLinkBackend(context: Context) : UsbDisplayBackend {
    /**
     * Volatile because close() reads it on the caller's thread before switching to the worker, and
     * listener callbacks read it too.
     */
    @Volatile
    private var closed = false
    /**
     * Incremented only under encoderGate, so output ids are unique per backend, e.g. the first
     * head is "displaylink:1", the next "displaylink:2".
     */
    private var nextOutput = 0L
    /**
     * Set only after the native driver was created successfully; decides whether close() must
     * detach devices and destroy the driver.
     */
    private var started = false
    override val id = "displaylink"
    private val context = context.applicationContext
    private val thread = HandlerThread("DisplayLink").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Kept as a Lazy so the failure path in initialize can tell whether the NativeDriver was ever
     * constructed before destroying it.
     */
    private val nativeDriver = lazy { NativeDriver() }
    private val driver by nativeDriver
    /**
     * Device names already handed to the driver; duplicate attach calls return early and detach
     * ignores unknown names.
     */
    private val devices = LinkedHashSet<String>()
    private val heads = LinkedHashMap<Long, Head>()
    /**
     * Guards heads and nextOutput, and is held around setMode and postFrame so a head cannot be
     * swapped out between the identity check and the native call.
     */
    private val encoderGate = Any()
    private var changed: () -> Unit = {}
    private var failed: (String) -> Unit = {}

    /**
     * Runs block on the worker thread and blocks the caller until it finishes. On the worker
     * itself it runs inline, since waiting on a task queued behind the current one would deadlock.
     * A failed post means the looper is quitting, and the block's own exception is rethrown
     * instead of the ExecutionException wrapper.
     */
    private inline fun <T> serial(crossinline block: () -> T): T {
        if (Looper.myLooper() === handler.looper) return block()
        val task = FutureTask<T> { block() }
        check(handler.post(task)) { "DisplayLink worker stopped" }
        try {
            return task.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    override fun supports(device: UsbDevice) = matches(device)

    /**
     * Only stores the callbacks; the native side starts lazily on the first attach. Calling it
     * twice or after close fails the check.
     */
    override fun start(changed: () -> Unit, failed: (String) -> Unit) = serial {
        check(!closed && !started)
        this.changed = changed
        this.failed = failed
    }

    /**
     * At most one initialized instance may exist per process, enforced by nativeOwned. On any
     * failure the driver is destroyed if it was constructed and ownership is released, so a later
     * attach can retry.
     */
    private fun initialize() {
        if (started) return
        check(nativeOwned.compareAndSet(false, true)) {
            "DisplayLink manager already exists in this process"
        }
        try {
            val firmware = File(context.filesDir, "usb-display/displaylink-firmware").also(File::mkdirs)
            // Each asset is written to a .tmp file and renamed, so a partially copied file never
            // appears under its final name; the finally delete is a no-op once the rename
            // succeeded.
            for (name in context.assets.list("displaylink").orEmpty()) {
                val outFile = File(firmware, name)
                val tmp = File(firmware, "$name.tmp")
                try {
                    context.assets.open("displaylink/$name").use { input ->
                        tmp.outputStream().use { output -> input.copyTo(output) }
                    }
                    check(tmp.renameTo(outFile)) { "Cannot prepare firmware $name" }
                } finally {
                    tmp.delete()
                }
            }
            val result = driver.create(object : NativeDriverListener() {
                override fun onDisplayConnected(encoder: Long) {
                    val previous: Head?
                    val head: Head
                    // A reconnect for an encoder already in heads replaces the old Head, which is
                    // then retired on the worker so its session stops.
                    synchronized(encoderGate) {
                        if (closed) return
                        head = Head(encoder, "displaylink:${++nextOutput}")
                        previous = heads.put(encoder, head)
                    }
                    handler.post {
                        previous?.retire()
                        // Skips the notification if this head was replaced or disconnected again
                        // before the post ran.
                        if (!closed && current(head)) {
                            Log.i("UsbDisplayLink", "Output connected: ${head.id}")
                            changed()
                        }
                    }
                }

                override fun onDisplayDisconnected(encoder: Long) {
                    // Unknown encoders are ignored; removal happens under the lock at once, while
                    // stopping the session waits for the worker.
                    val head = synchronized(encoderGate) { heads.remove(encoder) } ?: return
                    handler.post {
                        head.retire()
                        Log.i("UsbDisplayLink", "Output disconnected: ${head.id}")
                        if (!closed) changed()
                    }
                }

                override fun onUpdateMonitorInfo(encoder: Long, info: MonitorInfo) {
                    val head = synchronized(encoderGate) { heads[encoder] } ?: return
                    event {
                        if (!current(head)) return@event
                        // Entries with a nonpositive width, height or refresh rate are dropped and
                        // duplicates removed, so open() compares only against usable modes.
                        val modes = (info.a ?: emptyArray())
                            .filter { it.width > 0 && it.height > 0 && it.refreshRate > 0 }
                            .map { DisplayMode(it.width, it.height, it.refreshRate) }
                            .distinct()
                        head.output = DisplayOutput(
                            head.id,
                            info.b ?: "DisplayLink monitor",
                            modes,
                        )
                        Log.i("UsbDisplayLink", "Output ${head.id}: ${modes.joinToString()}")
                        changed()
                    }
                }

                override fun onError(error: Int) {
                    event { failed("DisplayLink native error $error") }
                }

                override fun onFirmwareUpdateInfo(updating: Boolean) {
                    event { Log.i("UsbDisplayLink", "firmwareUpdating=$updating") }
                }
            }, firmware.path, true)
            check(result == 0) { "DisplayLink create failed: $result" }
            started = true
        } catch (e: Throwable) {
            // Guarded by isInitialized so a failure before NativeDriver was constructed doesn't
            // construct it just to destroy it.
            if (nativeDriver.isInitialized()) runCatching { driver.destroy() }
            nativeOwned.set(false)
            throw e
        }
    }

    private fun current(head: Head) = synchronized(encoderGate) { heads[head.encoder] === head }

    /**
     * Stops any open session and drops the last posted frame buffer; called on the worker.
     */
    private fun Head.retire() {
        session?.stop()
        retained = null
    }

    /**
     * Posted callbacks are skipped if the backend closed before they ran.
     */
    private fun event(block: () -> Unit) {
        handler.post { if (!closed) block() }
    }

    override fun attach(device: UsbDevice, connection: UsbDeviceConnection): Unit = serial {
        check(!closed)
        initialize()
        if (device.deviceName in devices) return@serial
        val descriptors = requireNotNull(connection.rawDescriptors) { "USB descriptors unavailable" }
        val result = driver.usbDeviceAttached(
            device.deviceName,
            connection.fileDescriptor,
            descriptors,
            descriptors.size,
        )
        // The message lambda runs only when result is nonzero, so the device is detached from the
        // driver before the exception is thrown and is not recorded in devices.
        check(result == 0) {
            driver.usbDeviceDetached(device.deviceName)
            "DisplayLink attach failed: $result"
        }
        devices += device.deviceName
        Log.i("UsbDisplayLink", "Attached ${device.deviceName}")
    }

    override fun detach(deviceName: String) = serial {
        if (devices.remove(deviceName)) driver.usbDeviceDetached(deviceName)
    }

    /**
     * Heads without monitor info yet have no output and are left out.
     */
    override fun outputs() = serial { synchronized(encoderGate) { heads.values.mapNotNull(Head::output) } }

    override fun open(outputId: String, mode: DisplayMode): DisplaySession = serial {
        check(!closed)
        // single throws if no head has this id.
        val head = synchronized(encoderGate) { heads.values.single { it.id == outputId } }
        require(mode in head.output!!.modes) { "Mode was not advertised by this monitor" }
        // Each head allows one session; Stream.stop clears this slot.
        check(head.session == null) { "Output is already in use" }
        val stream = Stream(head, mode)
        head.session = stream
        stream
    }

    override fun close() {
        if (closed) return
        try {
            serial {
                closed = true
                // heads is cleared first so native callbacks arriving during shutdown find no head
                // to act on.
                val active = synchronized(encoderGate) { heads.values.toList().also { heads.clear() } }
                try {
                    if (started) {
                        devices.forEach(driver::usbDeviceDetached)
                        driver.destroy()
                    }
                } finally {
                    // Runs even if detaching or destroying throws, so sessions stop and
                    // process-wide ownership is released.
                    active.forEach { it.retire() }
                    devices.clear()
                    if (started) nativeOwned.set(false)
                    started = false
                }
            }
        } finally {
            // Pending posts still run before the thread exits, and close() returns only once it
            // has stopped, unless close() runs on the worker thread itself.
            thread.quitSafely()
            if (Looper.myLooper() !== handler.looper) thread.join()
        }
    }

    private inner class Stream(
        private val head: Head,
        override val mode: DisplayMode,
    ) : DisplaySession {
        /**
         * Three RGBA_8888 buffers; the listener takes the latest image, so older pending frames
         * are skipped.
         */
        private val reader = ImageReader.newInstance(mode.width, mode.height, PixelFormat.RGBA_8888, 3)
        private var spare: ByteBuffer? = null
        /**
         * accepted, dropped and errors change only in the listener on the worker thread, which is
         * why stats() reads them through serial.
         */
        private var accepted = 0L
        private var dropped = 0L
        private var errors = 0L
        private var error: String? = null
        private var stopped = false
        override val surface: Surface get() = reader.surface

        init {
            try {
                // If configuring fails the reader is closed here, since no caller gets a reference
                // to close it.
                configure()
            } catch (e: Throwable) {
                reader.close()
                throw e
            }
        }

        private fun configure() {
            synchronized(encoderGate) {
                // Mode is set only while this head is still current, so a disconnected or replaced
                // encoder fails instead of being configured.
                check(heads[head.encoder] === head) { "Output disconnected" }
                driver.setMode(
                    head.encoder,
                    NativeDisplayMode(mode.width, mode.height, mode.refreshHz),
                    mode.width * 4,
                    1,
                )
            }
            reader.setOnImageAvailableListener({ source ->
                if (stopped) return@setOnImageAvailableListener
                var image: Image? = null
                try {
                    image = source.acquireLatestImage() ?: return@setOnImageAvailableListener
                    // Checked again after acquiring because stop() may have run meanwhile.
                    if (stopped) return@setOnImageAvailableListener
                    val plane = image.planes.single()
                    // Rows may be padded, so the row stride can exceed width*4, but pixels must be
                    // packed 4 bytes apart.
                    check(plane.pixelStride == 4 && plane.rowStride >= mode.width * 4) {
                        "Unexpected RGBA plane layout"
                    }
                    // multiplyExact throws on overflow, which lands in the catch and counts as an
                    // error; 1920x1080 gives 8,294,400 bytes.
                    val bytes = Math.multiplyExact(Math.multiplyExact(mode.width, mode.height), 4)
                    // The spare buffer is reused only when its size matches the mode; otherwise a
                    // new direct buffer is allocated.
                    val frame = spare?.takeIf { it.capacity() == bytes } ?: ByteBuffer.allocateDirect(bytes)
                    frame.clear()
                    val rows = plane.buffer.duplicate()
                    repeat(mode.height) { row ->
                        rows.limit(rows.capacity())
                        rows.position(row * plane.rowStride)
                        rows.limit(rows.position() + mode.width * 4)
                        frame.put(rows)
                    }
                    frame.flip()
                    // -2 marks a head that was replaced or disconnected meanwhile
                    val post = synchronized(encoderGate) {
                        if (heads[head.encoder] === head) driver.postFrame(head.encoder, frame) else -2
                    }
                    when (post) {
                        0 -> {
                            // The accepted buffer is held in head.retained until the next accepted
                            // frame, and the one it replaces becomes the spare.
                            spare = head.retained
                            head.retained = frame
                            accepted++
                        }
                        1 -> {
                            spare = frame
                            dropped++
                        }
                        -2 -> {
                            spare = frame
                            dropped++
                        }
                        else -> {
                            spare = frame
                            throw IllegalStateException("postFrame returned $post")
                        }
                    }
                } catch (e: Exception) {
                    // Only the first failure logs and reports through failed; later ones are
                    // counted and the latest message is kept for stats.
                    errors++
                    error = e.message
                    if (errors == 1L) {
                        Log.e("UsbDisplayLink", "Frame delivery failed", e)
                        failed(error ?: "Frame delivery failed")
                    }
                } finally {
                    // The image is closed on every path so the reader's three buffers are not
                    // exhausted.
                    image?.close()
                }
            }, handler)
        }

        override fun stats() = serial { FrameStats(accepted, dropped, errors, error) }

        fun stop() {
            if (stopped) return
            stopped = true
            // The listener is removed before closing so no callback touches a closed reader, and
            // clearing head.session lets the output be opened again.
            reader.setOnImageAvailableListener(null, null)
            reader.close()
            spare = null
            head.session = null
        }

        override fun close() = serial { stop() }
    }

    /**
     * State for one encoder: its advertised output, the session using it and the last buffer the
     * driver accepted.
     */
    private class Head(val encoder: Long, val id: String) {
        var output: DisplayOutput? = null
        var session: Stream? = null
        var retained: ByteBuffer? = null
    }

    companion object {
        /**
         * Process-wide, so a second backend instance cannot create the native driver while another
         * holds it.
         */
        private val nativeOwned = AtomicBoolean()

        /**
         * This matches vendor id 0x17e9 with at least one vendor-specific interface.
         */
        fun matches(device: UsbDevice) = device.vendorId == 0x17e9 &&
            (0 until device.interfaceCount).any {
                // The device qualifies if any of its interfaces is vendor-specific.
                device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
            }
    }
}
