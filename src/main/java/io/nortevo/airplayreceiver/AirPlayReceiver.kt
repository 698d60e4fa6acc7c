/*
 * Starts a native AirPlay receiver that draws into the given Surface and passes its events to a
 * Listener on the main thread. Before the native start call, construction checks MediaCodecList
 * for an HEVC decoder that accepts the requested size and passes that result in. A zero handle
 * makes the constructor throw. Native code calls state, size and error, and each one posts to the
 * main Handler. An event is dropped if close has run by the time it is delivered. close stops the
 * native handle and sets it to zero.
 */
package io.nortevo.airplayreceiver

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface

/** JNI-backed AirPlay receiver; fails on construction when the native side cannot start. */
internal class AirPlayReceiver(
    name: String,
    deviceId: String,
    keyPath: String,
    width: Int,
    height: Int,
    surface: Surface,
    private val listener: Listener,
) : AutoCloseable {
    interface Listener {
        fun streaming(active: Boolean)
        fun frameSize(width: Int, height: Int)
        fun failed(message: String)
    }

    private companion object {
        /**
         * The library loads when the companion is first used, before the external start can be
         * called.
         */
        init {
            System.loadLibrary("airplay_receiver")
        }

        /**
         * Returns true only when some decoder lists HEVC and its capabilities accept width×height.
         * Any exception yields false, so a failed probe starts the receiver with hevc set to
         * false.
         */
        fun supportsHevc(width: Int, height: Int): Boolean = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                !info.isEncoder && info.supportedTypes.any { type ->
                    type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) &&
                        hevcSizeSupported(info, width, height)
                }
            }
        } catch (_: Throwable) {
            false
        }

        fun hevcSizeSupported(info: MediaCodecInfo, width: Int, height: Int): Boolean = try {
            info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC)
                .videoCapabilities?.isSizeSupported(width, height) == true
        } catch (_: Throwable) {
            false
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Property initializers run in declaration order, so main exists before start is called. The
     * init check below runs after start has returned.
     */
    private var handle =
        start(
            name,
            deviceId,
            keyPath,
            width,
            height,
            supportsHevc(width, height),
            surface,
        )
    /**
     * Volatile so the posted runnables on the main thread see a close made on another thread.
     */
    @Volatile private var closed = false

    init {
        if (handle == 0L) throw IllegalStateException("AirPlay receiver could not start")
    }

    @Suppress("unused") // Called from native code.
    private fun state(active: Boolean) {
        // closed is read inside the runnable, because close can happen after the post but before
        // the runnable runs.
        main.post { if (!closed) listener.streaming(active) }
    }

    @Suppress("unused") // Called from native code.
    private fun size(width: Int, height: Int) {
        main.post { if (!closed) listener.frameSize(width, height) }
    }

    @Suppress("unused") // Called from native code.
    private fun error(message: String) {
        main.post { if (!closed) listener.failed(message) }
    }

    override fun close() {
        if (closed) return
        closed = true
        stop(handle)
        // Zeroing the handle keeps the stale native value from being kept after stop.
        handle = 0
    }

    /**
     * Returns a nonzero handle on success; the init block treats 0 as failure.
     */
    private external fun start(
        name: String,
        deviceId: String,
        keyPath: String,
        width: Int,
        height: Int,
        hevc: Boolean,
        surface: Surface,
    ): Long

    private external fun stop(handle: Long)
}
