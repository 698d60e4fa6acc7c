/*
 * Manages one USB video output to a discovered peer, with state kept on the main thread. A
 * runnable on the main looper polls for the peer, tears down a failed output, and fires the
 * callbacks. connect opens a sender on a background pool and posts the result back to main. close
 * stops polling, cancels any pending open, and releases the output.
 */
package io.nortevo.arlinux.usbdisplay

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.nortevo.usbvideo.UsbVideoPeer
import com.nortevo.usbvideo.UsbVideoSender
import io.nortevo.arlinux.R
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class UsbDirectDesktop(
    context: Context,
    private val changed: () -> Unit,
    private val disconnected: () -> Unit,
) : AutoCloseable {
    /**
     * Holds a sender only after a successful open; a failed open, disconnect or close sets it to
     * null.
     */
    var output: UsbVideoSender? = null
        private set
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var peer: UsbVideoPeer? = null
    /**
     * Non-null while an open is in flight, which makes further connect calls do nothing.
     */
    private var opening: Future<*>? = null
    private var closed = false

    // Polls for a USB peer every 500 ms and reports peer changes or a failed output.
    private val watch = object : Runnable {
        override fun run() {
            if (closed) return
            val before = peer?.discoveryKey
            val next = UsbVideoSender.peer(appContext)
            peer = next
            val failed = output?.failed == true
            if (failed) {
                // The output is cleared before either callback runs, so callbacks see output as
                // null.
                disconnect()
                disconnected()
            }
            // A key change from one value to null fires changed, and so does a failed output whose
            // key is unchanged.
            if (before != next?.discoveryKey || failed) changed()
            if (!closed) main.postDelayed(this, 500)
        }
    }

    val available get() = peer != null

    init {
        main.post(watch)
    }

    fun connect(onResult: (Result<Unit>) -> Unit) {
        // A connect made before the watch's first poll (an auto-start from onCreate) looks for the peer itself.
        val target = peer ?: UsbVideoSender.peer(appContext)
        if (target == null) {
            onResult(Result.failure(IllegalStateException(appContext.getString(R.string.usb_direct_detail))))
            return
        }
        // This return happens without calling onResult.
        if (opening != null || closed) return
        opening = worker.submit {
            val result = runCatching { UsbVideoSender.open(appContext, target, false) }
            main.post {
                opening = null
                // If close ran while opening, the new sender is closed on the worker and onResult
                // is never called.
                if (closed) {
                    result.getOrNull()?.let { sender -> worker.execute { sender.close() } }
                    return@post
                }
                output = result.getOrNull()
                onResult(result.map {})
            }
        }
    }

    fun disconnect() {
        val old = output
        output = null
        // Closing runs on the worker pool, not on the caller's thread.
        old?.let { worker.execute { it.close() } }
    }

    override fun close() {
        if (closed) return
        closed = true
        main.removeCallbacks(watch)
        opening?.cancel(true)
        disconnect()
    }

    companion object {
        const val OUTPUT_ID = -2
        private val worker = Executors.newCachedThreadPool()
    }
}
