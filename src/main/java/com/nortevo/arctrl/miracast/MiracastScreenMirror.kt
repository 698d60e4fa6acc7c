/*
 * Wraps a native mirroring session that is created in the constructor and identified by a Long
 * handle, where zero means closed. startSurfaceInput starts the session, returns the Surface to
 * draw into and caches the width, height and fps that the native side reports. Every read of the
 * handle, and the swap in close, happens under lock, so after close the other calls do nothing.
 * Native error callbacks are reposted to the main thread and dropped once the mirror is closed,
 * while input callbacks pass straight through.
 */
package com.nortevo.arctrl.miracast

import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.nio.ByteBuffer

internal class MiracastScreenMirror(
    host: String,
    port: Int,
    wifiDirect: Boolean = false,
    private val onError: (String) -> Unit,
    private val onInput: (IntArray) -> Unit = {},
) : AutoCloseable {
    companion object {
        init {
            // Runs once when the class is first used, so the library is loaded before any external
            // method is called.
            System.loadLibrary("arctrl_mirror")
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var handle = nativeCreate(host, port, wifiDirect)
    private var surface: Surface? = null
    var width = 0
        private set
    var height = 0
        private set
    var fps = 0
        private set

    fun startSurfaceInput(): Surface {
        // Throws IllegalStateException if the mirror is already closed; nativeStart is then called
        // outside the lock so that cancel and close are not blocked while the start is in
        // progress.
        val active = synchronized(lock) { handle.also { check(it != 0L) } }
        val created = nativeStart(active)
        synchronized(lock) {
            // The mirror was closed while the native session was starting.
            if (handle != active) {
                created.release()
                throw IllegalStateException("Miracast start cancelled")
            }
            surface = created
            // nativeFormat fills the array in the order width, height, fps.
            val format = IntArray(3)
            nativeFormat(active, format)
            width = format[0]
            height = format[1]
            fps = format[2]
        }
        return created
    }

    fun sendPcmAudio(buffer: ByteBuffer, bytes: Int, captureTimeUs: Long) {
        // Holding the lock keeps close from releasing the handle while audio is being pushed.
        synchronized(lock) { val active = handle; if (active != 0L) nativePcm(active, buffer, bytes, captureTimeUs) }
    }

    fun cancel() {
        synchronized(lock) { val active = handle; if (active != 0L) nativeCancel(active) }
    }

    override fun close() {
        // Takes the handle and surface and clears both in one step, so a second close sees 0 and
        // does nothing.
        val (pointer, created) = synchronized(lock) { handle to surface.also { handle = 0L; surface = null } }
        if (pointer != 0L) {
            // The surface is released even if nativeRelease throws.
            try { nativeRelease(pointer) } finally { created?.release() }
        }
    }

    // Called from native code.
    private fun onNativeError(message: String) {
        // The handle is checked again on the main thread, so errors that arrive after close are
        // dropped.
        main.post {
            if (synchronized(lock) { handle != 0L }) onError(message)
        }
    }

    // Called from native code.
    private fun onNativeInput(events: IntArray) = onInput(events)

    private external fun nativeCreate(host: String, port: Int, wifiDirect: Boolean): Long
    private external fun nativeStart(handle: Long): Surface
    private external fun nativePcm(handle: Long, buffer: ByteBuffer, bytes: Int, captureTimeUs: Long)
    private external fun nativeFormat(handle: Long, result: IntArray)
    private external fun nativeCancel(handle: Long)
    private external fun nativeRelease(handle: Long)
}
