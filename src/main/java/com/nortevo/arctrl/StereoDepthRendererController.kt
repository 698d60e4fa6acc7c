/*
 * Serializes access to a Vulkan stereo depth renderer that lives on its own HandlerThread. Setting
 * changes are posted to that thread, and their error strings reach the caller through callbacks.
 * Frame and depth calls run on the calling thread with the renderer's native handle, and
 * `renderDepthFrameAsync` runs on the renderer thread. All of these are counted in `nativeUsers`
 * under `nativeUseLock`. `close` only marks the controller closed; the renderer is destroyed and
 * the thread quit once the count reaches zero, through a message queued behind any pending work.
 */
package com.nortevo.arctrl

import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class StereoDepthRendererController(maxDisparity: Float) : AutoCloseable {
    private val thread = HandlerThread("ArctrlStereoDepthRenderer").also { it.start() }
    private val handler = Handler(thread.looper)
    private val renderer = VulkanStereoDepthRenderer(maxDisparity)
    private val closed = AtomicBoolean(false)
    private val nativeUseLock = Any()
    /**
     * Number of calls currently using the native renderer; read and written only under
     * `nativeUseLock`, and teardown waits for it to reach zero.
     */
    private var nativeUsers = 0
    /**
     * Set once the teardown message has been queued, so that it is queued at most once.
     */
    private var closePosted = false

    /**
     * Returns immediately. The renderer returns an error string or null, and `onError` runs on the
     * renderer thread, or inline if the caller is already on it.
     */
    fun setSurface(surface: Surface?, onError: (String) -> Unit) = post {
        renderer.setSurface(surface)?.let(onError)
    }

    /**
     * Runs on the caller's thread, not the renderer thread; after close it does nothing.
     */
    internal fun setDecoderFrame(
        frameId: Long,
        crop: Rect,
        matrix: Int,
        range: Int,
        transfer: Int,
    ) = withRendererNativeHandle(Unit) {
        renderer.setDecoderFrame(frameId, crop, matrix, range, transfer)
    }

    internal fun captureSourceFrame(frameId: Long, hardwareBuffer: HardwareBuffer): String? {
        // After close this returns the released message instead of touching the renderer.
        return withRendererNativeHandle(RELEASED) {
            renderer.captureSourceFrame(frameId, hardwareBuffer)
        }
    }

    internal fun prepareLayeredInputSlot(
        processor: ZipDepthProcessor,
        frameId: Long,
        slot: ZipDepthProcessor.NativeInputSlot,
        baseHardwareBuffer: HardwareBuffer,
        layerHardwareBuffer: HardwareBuffer?,
        layerRect: Rect,
        retainSourceForRender: Boolean,
    ): String {
        // The lambda receives the renderer's native handle, not the renderer object, and the
        // processor works through that handle.
        return withRendererNativeHandle(RELEASED) { renderer ->
            processor.prepareLayeredInputSlot(
                renderer,
                frameId,
                slot,
                baseHardwareBuffer,
                layerHardwareBuffer,
                layerRect.left,
                layerRect.top,
                layerRect.right,
                layerRect.bottom,
                retainSourceForRender,
            )
        }
    }

    internal fun renderFlatStartupFrame(frameId: Long, hardwareBuffer: HardwareBuffer): String? {
        return renderFlatHardwareBuffer(frameId, hardwareBuffer)
    }

    /**
     * Unlike the handle-based calls, this runs on the renderer thread and blocks the caller until
     * it finishes.
     */
    fun renderFlatHardwareBuffer(frameId: Long, hardwareBuffer: HardwareBuffer): String? {
        return call(RELEASED) { renderer.renderFlatStartupFrame(frameId, hardwareBuffer) }
    }

    internal fun submitDepthInputSlot(
        processor: ZipDepthProcessor,
        frameId: Long,
        slot: ZipDepthProcessor.NativeInputSlot,
    ): String {
        return withRendererNativeHandle(RELEASED) { renderer ->
            processor.submitInputSlotDepthFrame(renderer, frameId, slot)
        }
    }

    internal fun renderDepthFrame(frameId: Long): String? {
        return withRendererNativeHandle(RELEASED) { renderer.renderDepthFrame(frameId) }
    }

    internal fun redrawDepthFrame(frameId: Long): String? {
        return withRendererNativeHandle(RELEASED) { renderer.redrawDepthFrame(frameId) }
    }

    internal fun renderDepthFrameAsync(frameId: Long, onComplete: (Result<String>) -> Unit): Boolean {
        // The user is counted before posting, so teardown cannot run until `onComplete` has
        // returned.
        synchronized(nativeUseLock) {
            if (closed.get()) return false
            nativeUsers += 1
        }
        val posted = handler.post {
            // Failures from the renderer reach `onComplete` as a failed Result rather than being
            // thrown.
            val result = runCatching {
                if (closed.get()) {
                    RELEASED
                } else {
                    renderer.submitDepthRender(frameId)
                }
            }
            try {
                onComplete(result)
            } finally {
                releaseNativeUser()
            }
        }
        // A rejected post never runs its block, so the count taken above is given back here.
        if (!posted) {
            releaseNativeUser()
        }
        return posted
    }

    internal fun renderFlatFrame(frameId: Long): String? {
        return withRendererNativeHandle(RELEASED) { renderer.renderFlatFrame(frameId) }
    }

    internal fun releaseFrame(frameId: Long) {
        withRendererNativeHandle(Unit) { renderer.releaseFrame(frameId) }
    }

    fun setStereoDepthEffect(
        renderMode: MirrorStereoRenderMode,
        onError: (String) -> Unit,
    ) = post {
        renderer.setStereoDepthEffect(renderMode)?.let(onError)
    }

    fun setContentFormat(
        contentFormat: StereoContentFormat,
        onError: (String) -> Unit,
    ) = post {
        renderer.setContentFormat(contentFormat)?.let(onError)
    }

    fun setCropToFill(
        cropToFill: Boolean,
        horizontalPackingCompression: Float,
        onError: (String) -> Unit,
        cropScaleX: Float = 1f,
        cropScaleY: Float = 1f,
    ) = post {
        renderer.setCropToFill(cropToFill, horizontalPackingCompression, cropScaleX, cropScaleY)?.let(onError)
    }

    override fun close() {
        // Repeated calls are no-ops. If calls are in flight, teardown is left to the last
        // `releaseNativeUser`.
        if (!closed.compareAndSet(false, true)) return
        postCloseWhenIdle()
    }

    private fun post(block: () -> Unit) {
        if (closed.get()) return
        // Already on the renderer thread, so the block runs inline. Queued blocks check `closed`
        // again when they run and are dropped if close happened in between.
        if (Thread.currentThread() == handler.looper.thread) {
            if (!closed.get()) block()
            return
        }
        handler.post {
            if (!closed.get()) {
                block()
            }
        }
    }

    private fun <T> call(releasedValue: T, block: () -> T): T {
        if (closed.get()) return releasedValue
        // Runs inline on the renderer thread, because waiting on the latch there would block the
        // thread that must count it down.
        if (Thread.currentThread() == handler.looper.thread) {
            return if (closed.get()) releasedValue else block()
        }
        val latch = CountDownLatch(1)
        val slot = AtomicReference<Result<T>>()
        val posted = handler.post {
            // Exceptions are captured here and rethrown on the waiting caller by `getOrThrow`.
            slot.set(runCatching { if (closed.get()) releasedValue else block() })
            latch.countDown()
        }
        // If the post is rejected the latch would never be released, so the released value is
        // returned instead.
        if (!posted) {
            return releasedValue
        }
        latch.await()
        return slot.get().getOrThrow()
    }

    private fun <T> withRendererNativeHandle(
        releasedValue: T,
        block: (Long) -> T,
    ): T {
        // The closed check and the increment share the lock used by `postCloseWhenIdle`, so
        // teardown cannot be queued between them.
        synchronized(nativeUseLock) {
            if (closed.get()) return releasedValue
            nativeUsers++
        }
        return try {
            block(renderer.nativeHandleForDepthPipeline())
        } finally {
            releaseNativeUser()
        }
    }

    private fun releaseNativeUser() {
        // For example, close during two active calls: the first release leaves 1 and returns; the
        // second reaches 0 and queues teardown.
        val shouldClose = synchronized(nativeUseLock) {
            nativeUsers--
            closed.get() && nativeUsers == 0 && !closePosted
        }
        if (shouldClose) {
            postCloseWhenIdle()
        }
    }

    private fun postCloseWhenIdle() {
        synchronized(nativeUseLock) {
            if (nativeUsers != 0 || closePosted) return
            closePosted = true
        }
        // Queued behind any pending messages, so earlier posted work is handled first;
        // `quitSafely` then stops the looper after messages already due.
        handler.post {
            renderer.close()
            thread.quitSafely()
        }
    }

    companion object {
        private const val RELEASED = "Vulkan stereo renderer is released"
    }
}
