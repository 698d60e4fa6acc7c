package com.nortevo.usbdisplay.nativeio

/**
 * Native USB transports of the display adapters. A handle is 0 when nothing was opened; every call
 * on handle 0 does nothing.
 */
object NativeUsb {
    init {
        System.loadLibrary("arctrl_mirror")
    }

    /** Actions Micro adapter: control interrupt IN/OUT and video interrupt OUT endpoint addresses. */
    @JvmStatic external fun createActions(fd: Int, controlIn: Int, controlOut: Int, videoOut: Int): Long

    /** Sagetech accessory: the AOA descriptor that packets and video are written to. */
    @JvmStatic external fun createSage(fd: Int): Long

    /** Bytes read into buffer, 0 when nothing arrived within timeoutMs. */
    @JvmStatic external fun readControl(handle: Long, buffer: ByteArray, timeoutMs: Int): Int

    @JvmStatic external fun sendControl(handle: Long, bytes: ByteArray)

    @JvmStatic external fun finishVideo(handle: Long)

    /** Transfer counters as text, for the log. */
    @JvmStatic external fun metrics(handle: Long): String

    @JvmStatic external fun close(handle: Long)
}
