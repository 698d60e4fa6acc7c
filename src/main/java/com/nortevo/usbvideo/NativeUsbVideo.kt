package com.nortevo.usbvideo

import android.view.Surface
import java.nio.ByteBuffer

/**
 * Native USB-C H.264 link: the accessory switch, the probe of a receiving peer, and the sender and
 * receiver sessions. A session handle is 0 when nothing was started.
 */
internal object NativeUsbVideo {
    init {
        System.loadLibrary("arctrl_mirror")
    }

    /** Sends the Android Open Accessory strings and start request; true once the device switched. */
    @JvmStatic external fun switchAccessory(fd: Int, model: String, description: String): Boolean

    /** The receiving peer's width, height and frame rate, or null while it is not ready. */
    @JvmStatic external fun probe(fd: Int, input: Int, output: Int): IntArray?

    @JvmStatic external fun sender(fd: Int, output: Int, width: Int, height: Int, fps: Int, encoder: String, audio: Boolean): Long

    @JvmStatic external fun inputSurface(handle: Long): Surface?

    @JvmStatic external fun pushPcm(handle: Long, pcm: ByteBuffer, offset: Int, size: Int, captureUs: Long)

    /** tuning[0] is the decoder name; the other slots are the decoder's tuning. */
    @JvmStatic external fun receiver(fd: Int, input: Int, output: Int, surface: Surface, width: Int, height: Int, fps: Int, tuning: Array<String?>): Long

    /** The current frame rate, or a negative value once the session has ended. */
    @JvmStatic external fun state(handle: Long): Int

    @JvmStatic external fun close(handle: Long)
}
