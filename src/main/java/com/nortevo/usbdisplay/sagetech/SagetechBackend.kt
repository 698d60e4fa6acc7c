/*
 * Drives a USB display accessory by running a mirror-protocol client and a native AVC encoder on
 * one dedicated HandlerThread. Public calls go through serial and listener callbacks go through
 * event, so connection, closed and the callbacks are read and written only on that thread. start
 * installs the callbacks; attach opens the client, sends the setup sequence and starts a
 * once-a-second live request. outputs lists the modes once a resolution list has arrived, and open
 * builds a Stream that answers later mirror requests. disconnect tears down the client and the
 * stream and reports the change.
 */
package com.nortevo.usbdisplay.sagetech

import android.hardware.usb.UsbAccessory
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import com.nortevo.usbdisplay.DisplayMode
import com.nortevo.usbdisplay.DisplayOutput
import com.nortevo.usbdisplay.DisplaySession
import com.nortevo.usbdisplay.UsbAccessoryDisplayBackend
import com.nortevo.usbdisplay.nativeio.AvcDiagnostics
import com.nortevo.usbdisplay.nativeio.NativeAvcSession
import com.nortevo.usbdisplay.sagetech.driver.AppControlMessages.DeviceInfo
import com.nortevo.usbdisplay.sagetech.driver.AppControlMessages.ResolutionList
import com.nortevo.usbdisplay.sagetech.driver.MirrorMessages.StartMirrorRequest
import com.nortevo.usbdisplay.sagetech.driver.SagetechMirrorClient
import com.nortevo.usbdisplay.sagetech.driver.SagetechProtocol.Packet
import com.nortevo.usbdisplay.sagetech.driver.UsbAoaTransport

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class SagetechBackend : UsbAccessoryDisplayBackend {
    override val id = "sagetech"
    private val thread = HandlerThread("Sagetech")
    private val handler: Handler
    private var closed = false
    private var connection: Connection? = null
    /**
     * Gives each attach its own output id, e.g. sagetech:1 and then sagetech:2, so an id from an
     * earlier connection fails open's require.
     */
    private var nextOutput = 0
    /**
     * No-ops until start replaces them.
     */
    private var changed: () -> Unit = {}
    private var failed: (String) -> Unit = {}
    init {
        thread.start()
        handler = Handler(thread.looper)
    }

    override fun supports(accessory: UsbAccessory) = matches(accessory)

    override fun start(changed: () -> Unit, failed: (String) -> Unit): Unit = serial {
        this.changed = changed
        this.failed = failed
    }

    override fun attach(accessory: UsbAccessory, connection: ParcelFileDescriptor): Unit = serial {
        // Only one connection at a time; a second attach before detach throws
        // IllegalStateException.
        check(!closed && this.connection == null)
        // The listener captures owner before the Connection exists. Every callback is reposted
        // through event, and attach itself runs on the worker thread, so those blocks run only
        // after owner is assigned.
        lateinit var owner: Connection
        val client = SagetechMirrorClient(
            UsbAoaTransport(),
            object : SagetechMirrorClient.Listener {
                override fun onOuterSync(packet: Packet) = event(owner) { setup(owner) }
                override fun onStartMirrorRequest(request: StartMirrorRequest) = event(owner) {
                    Log.i(TAG, "STAR ${request.width}x${request.height} bitrate=${request.bitrate} fps=${request.fps}")
                    owner.request = request
                    // With no stream yet, this answers with the requested size and asks for
                    // resolutions again. Once a stream exists, it replies with its own mode
                    // instead.
                    if (owner.stream == null) {
                        owner.client.sendScreenInfo(request.width, request.height, 0)
                        owner.client.sendResolutionListRequest()
                    }
                    owner.stream?.respond()
                    changed()
                }
                override fun onResolutionList(list: ResolutionList) = event(owner) {
                    // Drops entries whose width, height or fps is zero or negative, and keeps each
                    // mode's device index for sendSetOutputResolution. For duplicate modes, the
                    // last index wins.
                    owner.resolutions = list.items.filterNotNull()
                        .filter { it.width > 0 && it.height > 0 && it.fps > 0 }
                        .associate { DisplayMode(it.width, it.height, it.fps) to it.index }
                    Log.i(TAG, "Resolutions: ${list.summary()}")
                    changed()
                }
                override fun onDeviceInfo(info: DeviceInfo) = event(owner) {
                    Log.i(TAG, "Device version=${info.deviceVersion}")
                }
                override fun onError(error: Throwable) = event(owner) {
                    Log.e(TAG, "Protocol/transport failed", error)
                    failed(error.message ?: error.javaClass.simpleName)
                    disconnect()
                }
            },
        )
        // Stored before open so that the catch below can close the client through disconnect.
        owner = Connection(client, "sagetech:${++nextOutput}")
        this.connection = owner
        try {
            client.open(connection)
            setup(owner)
            // Keepalive that reposts itself every 1000 ms. It stops once the backend is closed or
            // the connection is replaced, and close clears it from the queue.
            handler.post(object : Runnable {
                override fun run() {
                    if (closed || this@SagetechBackend.connection != owner) return
                    try {
                        client.sendLiveRequest(false, false, false, false)
                    } catch (error: Exception) {
                        failed("Sagetech LIVE: ${error.message}")
                        disconnect()
                        return
                    }
                    handler.postDelayed(this, 1_000)
                }
            })
        } catch (error: Throwable) {
            disconnect()
            throw error
        }
    }

    private fun <T> serial(block: () -> T): T {
        // On the worker thread the block runs inline, because waiting on a task queued behind
        // ourselves would deadlock.
        if (Looper.myLooper() == handler.looper) return block()
        val task = FutureTask<T> { block() }
        // post returns false once the looper has quit, so calls after close fail here.
        check(handler.post(task)) { "Sagetech worker stopped" }
        try {
            return task.get()
        } catch (error: ExecutionException) {
            // Unwraps the exception so callers see the block's own exception.
            throw error.cause ?: error
        }
    }

    // Initialization sequence; sent on attach and again whenever the peer resynchronizes.
    private fun setup(owner: Connection) {
        val client = owner.client
        client.sendAppSyncInfo(3, 0, 0, 0)
        client.sendLiveRequest(false, false, false, false)
        client.sendDeviceInfoRequest()
        client.sendResolutionListRequest()
        client.sendSetMirrorMode(SagetechMirrorClient.MIRROR_MODE_THEATRE, SagetechMirrorClient.MIRROR_QUALITY_HIGH)
        client.sendSetForceLandscape(false)
        client.sendSetFullScreen(true)
    }

    private fun event(owner: Connection, block: () -> Unit) {
        handler.post {
            // Drops events from a connection that has since been replaced or closed.
            if (closed || connection != owner) return@post
            try {
                block()
            } catch (error: Exception) {
                Log.e(TAG, "Control failed", error)
                failed("Sagetech control: ${error.message}")
                disconnect()
            }
        }
    }

    override fun outputs(): List<DisplayOutput> = serial {
        val current = connection ?: return@serial emptyList()
        // Empty until a resolution list arrives; a connection exposes at most one output.
        current.resolutions?.let { listOf(DisplayOutput(current.outputId, "Sagetech HDMI", it.keys.toList())) }.orEmpty()
    }

    override fun open(outputId: String, mode: DisplayMode): DisplaySession = serial {
        val current = requireNotNull(connection)
        // If no resolution list has arrived, outputs() is empty and single() throws.
        require(current.outputId == outputId && mode in outputs().single().modes)
        check(current.stream == null) { "Output already in use" }
        Stream(current, mode).also { current.stream = it }
    }

    override fun detach(deviceName: String) = serial { disconnect() }

    /**
     * The finally block stops the thread even if disconnect throws.
     */
    override fun close() = try {
        serial {
            closed = true
            disconnect()
        }
    } finally {
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
        thread.join()
    }

    private fun disconnect() {
        // Clearing the field first makes repeated or reentrant calls return at once.
        val current = connection ?: return
        connection = null
        // The nested finally blocks make the stream close and changed run even if closing the
        // client throws.
        try {
            current.client.close()
        } finally {
            try {
                current.stream?.close()
            } finally {
                changed()
            }
        }
    }

    private class Connection(val client: SagetechMirrorClient, val outputId: String) {
        /**
         * Null until the device sends its list.
         */
        var resolutions: Map<DisplayMode, Int>? = null
        var stream: Stream? = null
        var request: StartMirrorRequest? = null
    }

    private inner class Stream(
        private val owner: Connection,
        override val mode: DisplayMode,
    ) : DisplaySession, AvcDiagnostics {
        private val video: NativeAvcSession
        /**
         * A request of 30,000,000 is clamped to 24,000,000; with no request, the value is
         * 18,000,000.
         */
        private val bitrate = (owner.request?.bitrate ?: 18_000_000).coerceIn(4_000_000, 24_000_000)

        init {
            // The frame rate is the smallest of the mode's refresh rate, the requested fps and 30,
            // with 30 used when the request is missing or not positive. For example, a 60 Hz mode
            // with a request of 25 gives 25.
            video = NativeAvcSession(
                owner.client.nativeHandle,
                mode,
                minOf(mode.refreshHz, owner.request?.fps?.takeIf { it > 0 } ?: 30, 30),
                bitrate,
                false,
                owner.client.appMagic,
            )
            try {
                // Selects the device's output index when the mode came from its list.
                owner.resolutions?.get(mode)?.let { owner.client.sendSetOutputResolution(it) }
                respond()
                video.start()
            } catch (error: Throwable) {
                // Releases the encoder if any step fails. The error then reaches open, which never
                // stores the stream.
                video.close()
                throw error
            }
        }

        override val surface get() = video.surface

        /**
         * Called at creation and again on each later start-mirror request. The sync frame lets the
         * receiver start decoding at once.
         */
        fun respond() {
            owner.client.sendScreenInfo(mode.width, mode.height, 0)
            owner.client.sendStartMirrorResponse(mode.width, mode.height, mode.width, mode.height, bitrate, 0, false)
            owner.client.sendSetFullScreen(true)
            video.requestSyncFrame()
        }

        override fun stats() = video.stats()
        override fun captureAvc() = video.captureAvc()
        override fun capturedAvc() = video.capturedAvc()
        override fun close() = serial {
            video.close()
            // The identity check keeps a stale stream from clearing a newer one.
            if (owner.stream === this) owner.stream = null
        }
    }

    companion object {
        fun matches(accessory: UsbAccessory) = UsbAoaTransport.isSagetechAccessory(accessory)

        private const val TAG = "UsbSagetech"
    }
}
