/*
 * Drives a Vulkan renderer on one dedicated HandlerThread, so all renderer calls run in order on
 * that thread. Configuration setters post work and report errors through a callback, while render
 * and detachSurface block the caller until the renderer thread returns a message. processFrame
 * adapts render to the frame-processor interface and keeps the last message for failureMessage.
 * close runs once: it sets a flag that makes queued and new work skip, then releases the renderer
 * and quits the thread on that thread.
 */
package com.nortevo.arctrl

import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class MirrorRendererController : HardwareBufferFrameProcessor, AutoCloseable {
    private val thread = HandlerThread("ArctrlMirrorRenderer").apply { start() }
    private val handler = Handler(thread.looper)
    private val renderer = VulkanMirrorRenderer()
    /**
     * Checked before posting and again inside each queued block. Work queued before close
     * therefore never reaches the released renderer.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Written by processFrame's caller and read by failureMessage, possibly from another thread.
     */
    @Volatile
    private var lastFailureMessage: String? = null

    fun setSurface(surface: Surface?, onError: (String) -> Unit) {
        post {
            // onError runs on the renderer thread, and only when the renderer returns a non-null
            // message.
            renderer.setSurface(surface)?.let(onError)
        }
    }

    /**
     * Once closed, this returns the RELEASED text rather than null, so callers still see a
     * non-null result.
     */
    fun detachSurface(): String? =
        call(RELEASED) {
            renderer.setSurface(null)
        }

    fun setOutputRotation(degrees: Int, onError: (String) -> Unit) {
        post {
            renderer.setOutputRotation(degrees)?.let(onError)
        }
    }

    fun render(hardwareBuffer: HardwareBuffer): String? =
        call(RELEASED) {
            renderer.render(hardwareBuffer)
        }

    override fun processFrame(
        frameId: Long,
        hardwareBuffer: HardwareBuffer,
        width: Int,
        height: Int,
    ): Boolean {
        // A null message means success. After close the RELEASED text comes back, so the frame
        // counts as failed.
        val message = render(hardwareBuffer)
        lastFailureMessage = message
        return message == null
    }

    override fun failureMessage(): String? = lastFailureMessage

    fun setCropToFill(
        cropToFill: Boolean,
        onError: (String) -> Unit,
        cropScaleX: Float = 1f,
        cropScaleY: Float = 1f,
    ) {
        post {
            renderer.setCropToFill(cropToFill, cropScaleX, cropScaleY)?.let(onError)
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Posting puts the release after blocks already queued, and those skip because closed is
        // already set.
        handler.post {
            renderer.close()
            thread.quitSafely()
        }
    }

    private fun post(block: () -> Unit) {
        if (closed.get()) return
        if (Thread.currentThread() == handler.looper.thread) {
            if (closed.get()) return
            block()
        } else {
            handler.post {
                if (!closed.get()) block()
            }
        }
    }

    // Runs the block on the renderer thread and waits for its result.
    private fun <T> call(releasedValue: T, block: () -> T): T {
        if (closed.get()) return releasedValue
        // Running inline on the renderer thread is required here. Waiting on the latch from that
        // thread would block the very thread that must run the posted block.
        if (Thread.currentThread() == handler.looper.thread) {
            if (closed.get()) return releasedValue
            return block()
        }
        val completed = CountDownLatch(1)
        val result = AtomicReference<Result<T>>()
        // runCatching captures any exception so the latch is always counted down. getOrThrow then
        // rethrows it on the caller's thread.
        val posted = handler.post {
            result.set(runCatching {
                if (closed.get()) releasedValue else block()
            })
            completed.countDown()
        }
        // post returns false once the looper is quitting. Returning here avoids waiting forever on
        // a latch that nothing would release.
        if (!posted) return releasedValue
        completed.await()
        return result.get().getOrThrow()
    }

    companion object {
        private const val RELEASED = "Vulkan renderer is released"
    }
}
