package com.nortevo.usbdisplay.nativeio

import android.view.Surface
import com.nortevo.usbdisplay.DisplayMode
import com.nortevo.usbdisplay.FrameStats

/**
 * Native AVC encoder whose input surface the display is drawn into and whose output goes to the
 * transport behind usbHandle (HID video endpoint for Actions, AOA packets tagged with appMagic for
 * Sagetech).
 */
class NativeAvcSession(
    usbHandle: Long,
    mode: DisplayMode,
    frameRate: Int,
    bitrate: Int,
    hidTransport: Boolean,
    appMagic: Int = 0,
) : AutoCloseable, AvcDiagnostics {
    private var handle = nativeCreate(usbHandle, mode.width, mode.height, frameRate, bitrate, hidTransport, appMagic)

    init {
        check(handle != 0L) { "AVC encoder unavailable for $mode" }
    }

    val surface: Surface
        get() = checkNotNull(nativeSurface(live())) { "AVC encoder has no input surface" }

    fun start() = nativeStart(live())

    fun requestSyncFrame() = nativeRequestSyncFrame(live())

    /** accepted, dropped, failed, then the last error (null when none). */
    fun stats(): FrameStats {
        val counters = nativeCounters(live())
        return FrameStats(counters[0], counters[1], counters[2], nativeLastError(handle))
    }

    override fun captureAvc() = nativeCapture(live())

    override fun capturedAvc(): ByteArray = nativeCaptured(live())

    @Synchronized
    override fun close() {
        val current = handle
        handle = 0L
        if (current != 0L) nativeClose(current)
    }

    @Synchronized
    private fun live(): Long = handle.also { check(it != 0L) { "AVC session is closed" } }

    private companion object {
        init {
            System.loadLibrary("arctrl_mirror")
        }

        @JvmStatic external fun nativeCreate(usbHandle: Long, width: Int, height: Int, frameRate: Int, bitrate: Int, hidTransport: Boolean, appMagic: Int): Long
        @JvmStatic external fun nativeSurface(handle: Long): Surface?
        @JvmStatic external fun nativeStart(handle: Long)
        @JvmStatic external fun nativeRequestSyncFrame(handle: Long)
        @JvmStatic external fun nativeCounters(handle: Long): LongArray
        @JvmStatic external fun nativeLastError(handle: Long): String?
        @JvmStatic external fun nativeCapture(handle: Long)
        @JvmStatic external fun nativeCaptured(handle: Long): ByteArray
        @JvmStatic external fun nativeClose(handle: Long)
    }
}
