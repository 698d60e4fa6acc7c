/*
 * Turns incoming screen frames into stereo depth frames: each accepted frame is prepared into a
 * native input slot on the caller's thread, depth-processed on a private handler thread, then
 * rendered asynchronously by the renderer. Two semaphore permits cap how many frames are between
 * reservation and render completion. The last successfully rendered frame is kept so it can be
 * redrawn on request. Before the native processor is ready, plain and retained frames are drawn
 * flat instead. Closing posts a teardown behind any queued work and takes the processor write
 * lock, so it waits for a prepare that holds the read lock.
 */
package com.nortevo.arctrl

import android.content.Context
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

import org.json.JSONObject

/**
 * Callbacks onReadyChanged and onError may be invoked from the handler thread, the caller's thread
 * or the renderer's async callback, depending on which stage reports.
 */
internal class MirrorDepthPipeline(
    context: Context,
    private val renderer: StereoDepthRendererController,
    private val onReadyChanged: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
) : RetainedHardwareBufferFrameProcessor, AutoCloseable {
    /**
     * Lifecycle of a FrameJob, advanced in declaration order by the mark methods; RELEASED is
     * final and may follow any earlier stage.
     */
    private enum class FrameStage {
        RESERVED,
        DEPTH_QUEUED,
        RENDER_QUEUED,
        PRESENTED,
        RELEASED,
    }

    /**
     * Carries one frame from preparation to release, holding its pooled input slot, per-stage
     * timings and the caller's release callback.
     */
    private class FrameJob(
        val frameId: Long,
        val width: Int,
        val height: Int,
        val shouldLog: Boolean,
        val frameStartNanos: Long,
        private var releaseSource: (() -> Unit)?,
    ) {
        /**
         * Non-null only between markPrepared and the first takeInputSlot; whoever takes it must
         * recycle it.
         */
        var inputSlot: ZipDepthProcessor.NativeInputSlot? = null
            private set
        var stage: FrameStage = FrameStage.RESERVED
            private set
        /**
         * Timings stay NaN until their stage reports, and ms() prints NaN as "n/a".
         */
        var prepareMs: Double = Double.NaN
            private set
        var captureMs: Double = Double.NaN
            private set
        var tensorMs: Double = Double.NaN
            private set
        var inputCopyMs: Double = Double.NaN
            private set
        var qnnMs: Double = Double.NaN
            private set
        var uploadMs: Double = Double.NaN
            private set
        var qnnStageMs: Double = Double.NaN
            private set

        fun markPrepared(
            slot: ZipDepthProcessor.NativeInputSlot,
            prepare: Double,
            capture: Double,
            tensor: Double,
        ) {
            inputSlot = slot
            prepareMs = prepare
            captureMs = capture
            tensorMs = tensor
            stage = FrameStage.DEPTH_QUEUED
        }

        /**
         * Copies native timings; totalMs becomes qnnStageMs, which later feeds serialWorkMs.
         */
        fun markDepthReady(result: NativeFrameResult) {
            inputCopyMs = result.inputCopyMs
            qnnMs = result.qnnMs
            uploadMs = result.uploadMs
            qnnStageMs = result.totalMs
            stage = FrameStage.RENDER_QUEUED
        }

        fun markPresented() {
            stage = FrameStage.PRESENTED
        }

        /**
         * Clears releaseSource before invoking it, so the source buffer is released at most once
         * even if this is called again.
         */
        fun markReleased() {
            stage = FrameStage.RELEASED
            val source = releaseSource
            releaseSource = null
            source?.invoke()
        }

        /**
         * Hands the slot out once; later calls return null, so repeated recycle calls on the same
         * job are harmless.
         */
        fun takeInputSlot(): ZipDepthProcessor.NativeInputSlot? {
            val slot = inputSlot
            inputSlot = null
            return slot
        }
    }

    private val appContext = context.applicationContext
    private val inputFrameLimiter = StereoInputFrameLimiter()
    private val closed = AtomicBoolean(false)
    /**
     * One permit per frame from reservation until its render callback finishes or it is dropped;
     * every path that takes a permit releases it exactly once.
     */
    private val twoFramePermits = Semaphore(2)
    private val submittedFrames = AtomicLong(0)
    private val droppedFrames = AtomicLong(0)
    private val completedFrames = AtomicLong(0)
    /**
     * The redraw counter and flags coalesce redraw requests so at most one
     * drainLatestRedrawRequest is queued at a time.
     */
    private val latestRedrawFrames = AtomicLong(0)
    private val latestRedrawRequested = AtomicBoolean(false)
    private val latestRedrawScheduled = AtomicBoolean(false)

    /**
     * Written only on the handler thread; readers take a snapshot and never read it twice in one
     * decision.
     */
    @Volatile
    private var processor: ZipDepthProcessor? = null
    /**
     * Readers hold this while preparing a frame; close takes the write side before closing the
     * processor, so a prepare never overlaps teardown.
     */
    private val processorLock = ReentrantReadWriteLock()
    private val thread = HandlerThread("ArctrlMirrorDepthPipeline").also { it.start() }
    private val handler = Handler(thread.looper)
    /**
     * Holds the most recent presented frame, whose renderer frame and source stay unreleased until
     * a newer frame replaces it or close runs.
     */
    private var latestRenderedFrame: FrameJob? = null
    private val latestRenderedFrameLock = Any()
    private val inputSlotPoolLock = Any()
    /**
     * Reusable native input slots, capped at MAX_POOLED_INPUT_SLOTS; extras are closed instead of
     * pooled.
     */
    private val inputSlotPool = ArrayDeque<ZipDepthProcessor.NativeInputSlot>()

    /**
     * Becomes true once start's background initialization finishes and false again when close's
     * teardown runs.
     */
    val isReady: Boolean
        get() = processor != null

    /**
     * Creation runs on the handler thread so later depth work posted to the same looper sees the
     * processor; calling this after close does nothing.
     */
    fun start() {
        handler.post {
            if (closed.get()) {
                return@post
            }
            var createdProcessor: ZipDepthProcessor? = null
            try {
                Log.i(TAG, "Initializing native ZipDepth pipeline")
                createdProcessor = ZipDepthProcessor.create(appContext)
                // close may have run while create was blocking, so the new processor is closed
                // here rather than published.
                if (closed.get()) {
                    createdProcessor.close()
                    return@post
                }
                processor = createdProcessor
                Log.i(TAG, "Native ZipDepth pipeline ready")
                onReadyChanged(true)
            } catch (t: Throwable) {
                // Errors are only reported while open, so teardown failures stay silent.
                createdProcessor?.close()
                if (!closed.get()) {
                    val message = t.message ?: t::class.java.simpleName
                    Log.e(TAG, "Failed to initialize depth pipeline", t)
                    onError(message)
                }
            }
        }
    }

    /**
     * Returns true when a redraw was requested or already pending, false when closed or nothing
     * has been presented yet.
     */
    fun requestRenderLatestFrame(): Boolean {
        if (closed.get()) {
            return false
        }
        val hasLatestFrame = synchronized(latestRenderedFrameLock) {
            latestRenderedFrame != null
        }
        if (!hasLatestFrame) {
            return false
        }
        // Set before scheduling so a drain already running sees the request in its finally block
        // and reposts itself.
        latestRedrawRequested.set(true)
        if (latestRedrawScheduled.compareAndSet(false, true)) {
            handler.post { drainLatestRedrawRequest() }
        }
        return true
    }

    /**
     * Returns true when the frame was consumed, including throttled and dropped frames, and false
     * when closed or when preparation fails.
     */
    override fun processFrame(
        frameId: Long,
        hardwareBuffer: HardwareBuffer,
        width: Int,
        height: Int,
    ): Boolean {
        if (closed.get()) {
            return false
        }
        // Throttled frames count as handled and are not logged as drops.
        if (!inputFrameLimiter.shouldProcessFrame()) {
            return true
        }
        if (!reserveFrame()) {
            logDroppedFrame("two depth frames already in flight")
            return true
        }
        // A null processor means initialization has not finished, so the frame is drawn flat
        // rather than depth processed.
        val activeProcessor = processor
        if (activeProcessor == null) {
            return renderFlatStartupFrameReserved(frameId, hardwareBuffer, width, height)
        }

        // An empty Rect and null layer send a plain frame through the layered path.
        return submitReservedLayeredFrame(
            activeProcessor = activeProcessor,
            frameId = frameId,
            baseHardwareBuffer = hardwareBuffer,
            layerHardwareBuffer = null,
            layerRect = Rect(),
            width = width,
            height = height,
        )
    }

    /**
     * Like processFrame, but the caller's buffer stays held until releaseSource runs; every early
     * exit here either calls it or passes it on.
     */
    override fun processRetainedFrame(
        frameId: Long,
        hardwareBuffer: HardwareBuffer,
        width: Int,
        height: Int,
        releaseSource: () -> Unit,
    ): Boolean {
        if (closed.get()) {
            return false
        }
        if (!inputFrameLimiter.shouldProcessFrame()) {
            releaseSource()
            return true
        }
        if (!reserveFrame()) {
            logDroppedFrame("two depth frames already in flight")
            releaseSource()
            return true
        }
        val activeProcessor = processor
        // The flat path does not take the callback, so it is invoked here after a successful flat
        // render.
        if (activeProcessor == null) {
            val submitted = renderFlatStartupFrameReserved(frameId, hardwareBuffer, width, height)
            if (submitted) {
                releaseSource()
            }
            return submitted
        }

        return submitReservedLayeredFrame(
            activeProcessor = activeProcessor,
            frameId = frameId,
            baseHardwareBuffer = hardwareBuffer,
            layerHardwareBuffer = null,
            layerRect = Rect(),
            width = width,
            height = height,
            releaseSource = releaseSource,
        )
    }

    /**
     * Unlike the other entry points, a missing processor releases the permit and returns false
     * instead of drawing flat.
     */
    override fun processLayeredFrame(
        frameId: Long,
        baseHardwareBuffer: HardwareBuffer,
        layerHardwareBuffer: HardwareBuffer?,
        layerRect: Rect,
        width: Int,
        height: Int,
    ): Boolean {
        if (!inputFrameLimiter.shouldProcessFrame()) {
            return true
        }
        if (!reserveFrame()) {
            logDroppedFrame("two depth frames already in flight")
            return true
        }
        val activeProcessor = processor
        if (activeProcessor == null) {
            releaseFrameReservation()
            return false
        }
        return submitReservedLayeredFrame(
            activeProcessor = activeProcessor,
            frameId = frameId,
            baseHardwareBuffer = baseHardwareBuffer,
            layerHardwareBuffer = layerHardwareBuffer,
            layerRect = layerRect,
            width = width,
            height = height,
        )
    }

    /**
     * Caller must already hold a permit; on every exit the permit is either released here or
     * handed to the queued job. Returns true for a prepared or harmlessly dropped frame and false
     * on close or failure.
     */
    private fun submitReservedLayeredFrame(
        activeProcessor: ZipDepthProcessor,
        frameId: Long,
        baseHardwareBuffer: HardwareBuffer,
        layerHardwareBuffer: HardwareBuffer?,
        layerRect: Rect,
        width: Int,
        height: Int,
        releaseSource: (() -> Unit)? = null,
    ): Boolean {
        // Read lock is held until the finally block so close cannot close activeProcessor during
        // preparation.
        val processorReadLock = processorLock.readLock()
        processorReadLock.lock()
        if (closed.get()) {
            processorReadLock.unlock()
            releaseFrameReservation()
            return false
        }
        // Counts only frames that got past the closed check; shouldLogFrame uses it to pick frames
        // 1, 2, 3, 120, 240 and so on.
        val frameNumber = submittedFrames.incrementAndGet()
        val shouldLog = shouldLogFrame(frameNumber)
        // preparedSlot and rendererPrepared record what the catch block must undo if a later step
        // throws.
        var preparedSlot: ZipDepthProcessor.NativeInputSlot? = null
        var rendererPrepared = false
        return try {
            val frameStartNanos = SystemClock.elapsedRealtimeNanos()
            val job = FrameJob(
                frameId = frameId,
                width = width,
                height = height,
                shouldLog = shouldLog,
                frameStartNanos = frameStartNanos,
                releaseSource = releaseSource,
            )
            // Reuses a pooled slot when one is free, otherwise allocates a new one from the
            // processor.
            val slot = acquireInputSlot(activeProcessor)
            preparedSlot = slot
            // Passes whether a release callback was supplied; parse throws on malformed JSON, and
            // the catch block then recycles the slot.
            val preparedResult = NativeFrameResult.parse(
                renderer.prepareLayeredInputSlot(
                    activeProcessor,
                    frameId,
                    slot,
                    baseHardwareBuffer,
                    layerHardwareBuffer,
                    layerRect,
                    releaseSource != null,
                ),
            )
            if (!preparedResult.ok) {
                val error = preparedResult.error
                // A surface that is not ready yet is an expected drop, not an error, so every
                // resource is handed back and true is returned.
                if (isSurfaceNotReady(error)) {
                    logDroppedFrame("stereo surface not ready")
                    recycleInputSlot(slot)
                    preparedSlot = null
                    releaseFrameReservation()
                    releaseSource?.invoke()
                    return true
                }
                throw IllegalStateException("Layered source prepare failed: $error")
            }
            // From here on the renderer holds state for frameId that must be released on failure.
            rendererPrepared = true
            val prepareMs = elapsedMs(frameStartNanos)

            // Checked again because close may have started during the prepare call.
            if (closed.get()) {
                recycleInputSlot(slot)
                renderer.releaseFrame(frameId)
                releaseFrameReservation()
                return false
            }

            job.markPrepared(
                slot = slot,
                prepare = prepareMs,
                capture = preparedResult.totalMs,
                tensor = preparedResult.tensorMs,
            )
            // May release the frame itself if closed or the post fails, so local ownership is
            // dropped either way.
            enqueuePreparedFrame(job)
            // The queued job now owns the slot and the renderer frame.
            preparedSlot = null
            rendererPrepared = false

            if (shouldLog) {
                Log.i(
                    TAG,
                    "Prepared layered native 2D-to-3D frame id=$frameId ${width}x$height submitted=$frameNumber " +
                        "prepareMs=${ms(prepareMs)} tensorMs=${ms(preparedResult.tensorMs)} " +
                        "layer=$layerRect",
                )
            }
            true
        } catch (t: Throwable) {
            // Only what this method still owns is undone; after enqueuePreparedFrame both markers
            // are cleared.
            preparedSlot?.let(::recycleInputSlot)
            if (rendererPrepared) {
                renderer.releaseFrame(frameId)
            }
            Log.e(TAG, "Failed to prepare layered native ZipDepth frame", t)
            onError("Layered native depth frame prepare failed: ${t.message ?: t::class.java.simpleName}")
            releaseFrameReservation()
            false
        } finally {
            processorReadLock.unlock()
        }
    }

    /**
     * Draws the raw buffer without depth while the processor is starting; the finally block always
     * releases the permit, so the frame never occupies a slot past this call.
     */
    private fun renderFlatStartupFrameReserved(
        frameId: Long,
        hardwareBuffer: HardwareBuffer,
        width: Int,
        height: Int,
    ): Boolean {
        if (closed.get()) {
            releaseFrameReservation()
            return false
        }
        return try {
            val renderError = renderer.renderFlatStartupFrame(frameId, hardwareBuffer)
            if (renderError != null) {
                // Not-ready surfaces return true so processRetainedFrame still releases the
                // source.
                if (isSurfaceNotReady(renderError)) {
                    logDroppedFrame("startup flat surface not ready")
                    return true
                }
                if (!closed.get()) {
                    Log.e(TAG, "Failed to render startup flat stereo frame: $renderError")
                    onError("Vulkan startup flat render failed: $renderError")
                }
                return false
            }
            // Shares the submitted counter with the depth path, so log sampling covers both.
            val frameNumber = submittedFrames.incrementAndGet()
            if (shouldLogFrame(frameNumber)) {
                Log.i(
                    TAG,
                    "Rendered startup flat 2D-to-3D frame id=$frameId ${width}x$height submitted=$frameNumber",
                )
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to render startup flat 2D-to-3D frame", t)
            if (!closed.get()) {
                onError("Startup flat render failed: ${t.message ?: t::class.java.simpleName}")
            }
            false
        } finally {
            releaseFrameReservation()
        }
    }

    /**
     * Matched by substring, case-insensitively, against the renderer's error text.
     */
    private fun isSurfaceNotReady(error: String): Boolean =
        error.contains("output surface is not ready", ignoreCase = true)

    /**
     * Idempotent; only the first call detaches the latest frame and schedules teardown.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        val latestFrame = synchronized(latestRenderedFrameLock) {
            val frame = latestRenderedFrame
            latestRenderedFrame = null
            frame
        }
        // Posted so teardown runs after depth work already queued on the looper; quitSafely then
        // lets no further posted work run.
        handler.post {
            latestFrame?.let(::releaseReadyFrame)
            // The write lock waits for any submitReservedLayeredFrame still holding the read lock.
            processorLock.write { processor?.close() }
            processor = null
            // Runs after closed is set, so slots recycled later are closed by recycleInputSlot
            // instead of pooled.
            clearInputSlotPool()
            onReadyChanged(false)
            thread.quitSafely()
        }
    }

    /**
     * Takes ownership of a prepared frame and its permit; if it cannot be posted, the renderer
     * frame, slot, source and permit are all released here.
     */
    private fun enqueuePreparedFrame(frame: FrameJob) {
        if (closed.get()) {
            releasePreparedFrame(frame)
            releaseFrameReservation()
            return
        }
        // Handler.post returns false once the looper is quitting, which happens after close.
        val enqueued = handler.post {
            processPreparedFrame(frame)
        }
        if (!enqueued) {
            releasePreparedFrame(frame)
            releaseFrameReservation()
        }
    }

    /**
     * Runs on the handler thread; if the render is queued, the render callback owns the frame and
     * permit, otherwise the finally block releases both.
     */
    private fun processPreparedFrame(frame: FrameJob) {
        var renderQueued = false
        try {
            val activeProcessor = processor
            val depthReady = !closed.get() && activeProcessor != null &&
                processDepthFrame(frame, activeProcessor)
            // The slot is returned to the pool as soon as depth submission ends, before the render
            // starts.
            frame.takeInputSlot()?.let(::recycleInputSlot)
            if (depthReady) {
                renderQueued = enqueueReadyFrameRender(frame)
                if (!renderQueued) {
                    renderer.releaseFrame(frame.frameId)
                }
            } else {
                renderer.releaseFrame(frame.frameId)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to process native ZipDepth frame id=${frame.frameId}", t)
            if (!closed.get()) {
                onError("Native depth frame processing failed: ${t.message ?: t::class.java.simpleName}")
            }
            renderer.releaseFrame(frame.frameId)
        } finally {
            // Covers the exception path, where the slot was not yet taken; takeInputSlot returns
            // null if it was.
            frame.takeInputSlot()?.let(::recycleInputSlot)
            if (!renderQueued) {
                frame.markReleased()
                releaseFrameReservation()
            }
        }
    }

    /**
     * Returns true only when depth succeeded and the pipeline is still open, which is when the
     * caller queues a render.
     */
    private fun processDepthFrame(frame: FrameJob, activeProcessor: ZipDepthProcessor): Boolean {
        val slot = frame.inputSlot ?: return false
        val result = NativeFrameResult.parse(
            renderer.submitDepthInputSlot(activeProcessor, frame.frameId, slot),
        )
        // The native stage name from the result goes into the error message, defaulting to
        // "native".
        if (!result.ok) {
            if (!closed.get()) {
                Log.e(
                    TAG,
                    "Native 2D-to-3D frame failed id=${frame.frameId} stage=${result.stage} error=${result.error}",
                )
                onError("Native 2D-to-3D ${result.stage} failed: ${result.error}")
            }
            return false
        }
        if (closed.get()) {
            return false
        }
        frame.markDepthReady(result)
        return true
    }

    /**
     * Returns whether the renderer accepted the async render; the callback then always releases
     * the permit and releases the frame unless it becomes the retained latest frame.
     */
    private fun enqueueReadyFrameRender(frame: FrameJob): Boolean =
        renderer.renderDepthFrameAsync(frame.frameId) { result ->
            var retainedLatest = false
            try {
                if (closed.get()) {
                    return@renderDepthFrameAsync
                }
                // getOrThrow rethrows a failed render Result, which lands in the catch block
                // below.
                val renderResult = RenderFrameResult.parse(result.getOrThrow())
                val renderMs = renderResult.renderMs
                val renderSubmitMs = renderResult.renderSubmitMs
                if (!renderResult.ok) {
                    if (isSurfaceNotReady(renderResult.error)) {
                        logDroppedFrame("stereo surface not ready for render")
                        return@renderDepthFrameAsync
                    }
                    if (!closed.get()) {
                        Log.e(
                            TAG,
                            "Vulkan render failed for 2D-to-3D frame id=${frame.frameId}: ${renderResult.error}",
                        )
                        onError("Native 2D-to-3D render failed: ${renderResult.error}")
                    }
                    return@renderDepthFrameAsync
                }
                frame.markPresented()

                val completed = completedFrames.incrementAndGet()
                // Sum of the stages that ran one after another for this frame, for example 4.0 +
                // 10.5 + 1.2 = 15.7 ms; any NaN part makes it NaN and it prints as "n/a".
                val serialWorkMs = frame.prepareMs + frame.qnnStageMs + renderSubmitMs
                // Logs when the frame was sampled at submission or when the completion count is 1,
                // 2, 3 or a multiple of 120.
                if (frame.shouldLog || shouldLogFrame(completed)) {
                    val latencyMs = elapsedMs(frame.frameStartNanos)
                    Log.i(
                        TAG,
                        "Native depth frame ready id=${frame.frameId} source=${frame.width}x${frame.height} " +
                            "prepareMs=${ms(frame.prepareMs)} captureMs=${ms(frame.captureMs)} " +
                            "tensorMs=${ms(frame.tensorMs)} inputCopyMs=${ms(frame.inputCopyMs)} " +
                            "qnnMs=${ms(frame.qnnMs)} uploadMs=${ms(frame.uploadMs)} " +
                            "qnnStageMs=${ms(frame.qnnStageMs)} renderMs=${ms(renderMs)} " +
                            "renderSubmitMs=${ms(renderSubmitMs)} serialWorkMs=${ms(serialWorkMs)} " +
                            "latencyMs=${ms(latencyMs)} completed=$completed",
                    )
                    Log.i(TAG, "Renderer presented native RGB+depth stereo frame id=${frame.frameId}")
                }
                // On success the frame is kept for redraws, so the finally block must not release
                // it.
                retainedLatest = retainLatestRenderedFrame(frame)
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to render native ZipDepth frame id=${frame.frameId}", t)
                if (!closed.get()) {
                    onError("Native depth frame render failed: ${t.message ?: t::class.java.simpleName}")
                }
            } finally {
                if (!retainedLatest) {
                    releaseReadyFrame(frame)
                }
                // Released on every callback outcome, including close and errors, so a retained
                // frame no longer holds a permit.
                releaseFrameReservation()
            }
        }

    /**
     * Non-blocking, so a third concurrent frame is dropped instead of stalling the caller.
     */
    private fun reserveFrame(): Boolean = twoFramePermits.tryAcquire()

    private fun releaseFrameReservation() {
        twoFramePermits.release()
    }

    /**
     * Reads only the frame id under the lock; the redraw call itself runs without the lock.
     */
    private fun renderLatestFrameIfAvailable() {
        if (closed.get()) {
            return
        }
        val frameId = synchronized(latestRenderedFrameLock) {
            latestRenderedFrame?.frameId
        }
        if (frameId == null || closed.get()) {
            return
        }
        val result = RenderFrameResult.parse(renderer.redrawDepthFrame(frameId))
        if (result.ok) {
            val redrawFrames = latestRedrawFrames.incrementAndGet()
            // Log sampling matches shouldLogFrame: redraws 1, 2, 3 and every 120th.
            if (redrawFrames <= 3 || redrawFrames % 120L == 0L) {
                Log.i(
                    TAG,
                    "Renderer redrew latest 2D-to-3D frame id=$frameId redrawn=$redrawFrames",
                )
            }
        } else if (!closed.get() && !isSurfaceNotReady(result.error)) {
            Log.e(
                TAG,
                "Vulkan redraw failed for latest 2D-to-3D frame id=$frameId: ${result.error}",
            )
            onError("Native 2D-to-3D redraw failed: ${result.error}")
        }
    }

    /**
     * Runs on the handler thread; clearing the request before rendering lets a request that
     * arrives mid-render trigger exactly one more pass.
     */
    private fun drainLatestRedrawRequest() {
        try {
            latestRedrawRequested.set(false)
            renderLatestFrameIfAvailable()
        } finally {
            // Cleared before rechecking so a concurrent requestRenderLatestFrame either schedules
            // its own drain or is picked up by the repost here, never both.
            latestRedrawScheduled.set(false)
            if (!closed.get() &&
                latestRedrawRequested.get() &&
                latestRedrawScheduled.compareAndSet(false, true)
            ) {
                handler.post { drainLatestRedrawRequest() }
            }
        }
    }

    /**
     * Returns false when closed so the caller releases the frame; otherwise the replaced frame is
     * released outside the lock.
     */
    private fun retainLatestRenderedFrame(frame: FrameJob): Boolean {
        val previous = synchronized(latestRenderedFrameLock) {
            if (closed.get()) {
                return false
            }
            val old = latestRenderedFrame
            latestRenderedFrame = frame
            old
        }
        previous?.let(::releaseReadyFrame)
        return true
    }

    /**
     * Pool access is locked, but creating a new slot happens outside the lock.
     */
    private fun acquireInputSlot(activeProcessor: ZipDepthProcessor): ZipDepthProcessor.NativeInputSlot {
        synchronized(inputSlotPoolLock) {
            val pooled = inputSlotPool.pollFirst()
            if (pooled != null) {
                return pooled
            }
        }
        return activeProcessor.createInputSlot()
    }

    private fun recycleInputSlot(slot: ZipDepthProcessor.NativeInputSlot) {
        val recycled = synchronized(inputSlotPoolLock) {
            // Pooling stops after close and at three slots; anything not pooled is closed right
            // away.
            if (closed.get() || inputSlotPool.size >= MAX_POOLED_INPUT_SLOTS) {
                false
            } else {
                inputSlotPool.addLast(slot)
                true
            }
        }
        if (!recycled) {
            slot.close()
        }
    }

    /**
     * Slots are moved out under the lock and closed after it is released.
     */
    private fun clearInputSlotPool() {
        val slots = mutableListOf<ZipDepthProcessor.NativeInputSlot>()
        synchronized(inputSlotPoolLock) {
            while (true) {
                slots += inputSlotPool.pollFirst() ?: break
            }
        }
        slots.forEach { it.close() }
    }

    /**
     * For frames that never reached the renderer's depth render: frees the renderer frame, returns
     * the slot and releases the source.
     */
    private fun releasePreparedFrame(frame: FrameJob) {
        renderer.releaseFrame(frame.frameId)
        frame.takeInputSlot()?.let(::recycleInputSlot)
        frame.markReleased()
    }

    /**
     * For frames whose input slot has already been returned.
     */
    private fun releaseReadyFrame(frame: FrameJob) {
        renderer.releaseFrame(frame.frameId)
        frame.markReleased()
    }

    /**
     * True for counts 1, 2 and 3 and for every multiple of 120, such as 120 and 240.
     */
    private fun shouldLogFrame(submitted: Long): Boolean =
        submitted <= 3 || submitted % 120L == 0L

    private fun logDroppedFrame(reason: String) {
        val dropped = droppedFrames.incrementAndGet()
        if (dropped <= 3 || dropped % 120L == 0L) {
            Log.i(TAG, "Dropping 2D-to-3D frame reason=$reason dropped=$dropped")
        }
    }

    private fun elapsedMs(startNanos: Long): Double =
        (SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000.0

    /**
     * Three decimals with Locale.US so the decimal separator is always a dot.
     */
    private fun ms(value: Double): String =
        if (value.isNaN() || value.isInfinite()) "n/a" else String.format(Locale.US, "%.3f", value)

    /**
     * Parsed form of the JSON returned by the native prepare and depth calls.
     */
    private data class NativeFrameResult(
        val ok: Boolean,
        val stage: String,
        val error: String,
        val tensorMs: Double,
        val inputCopyMs: Double,
        val qnnMs: Double,
        val uploadMs: Double,
        val renderMs: Double,
        val totalMs: Double,
    ) {
        companion object {
            /**
             * Throws on invalid JSON; ok is true only when status is exactly "ok", and missing
             * timings become NaN.
             */
            fun parse(raw: String): NativeFrameResult {
                val json = JSONObject(raw)
                return NativeFrameResult(
                    ok = json.optString("status") == "ok",
                    stage = json.optString("stage", "native"),
                    error = json.optString("error"),
                    tensorMs = json.optDouble("tensorMs", Double.NaN),
                    inputCopyMs = json.optDouble("inputCopyMs", Double.NaN),
                    qnnMs = json.optDouble("qnnMs", Double.NaN),
                    uploadMs = json.optDouble("uploadMs", Double.NaN),
                    renderMs = json.optDouble("renderMs", Double.NaN),
                    totalMs = json.optDouble("totalMs", Double.NaN),
                )
            }
        }
    }

    /**
     * Parsed form of render and redraw results.
     */
    private data class RenderFrameResult(
        val ok: Boolean,
        val error: String,
        val renderSubmitMs: Double,
        val renderMs: Double,
    ) {
        companion object {
            fun parse(raw: String?): RenderFrameResult {
                // A null or empty result counts as success with unknown timings.
                if (raw.isNullOrEmpty()) {
                    return RenderFrameResult(
                        ok = true,
                        error = "",
                        renderSubmitMs = Double.NaN,
                        renderMs = Double.NaN,
                    )
                }
                // Invalid JSON becomes a failure whose error is the raw text; valid JSON without
                // an error key also uses the raw text as the error.
                return try {
                    val json = JSONObject(raw)
                    RenderFrameResult(
                        ok = json.optString("status") == "ok",
                        error = json.optString("error", raw),
                        renderSubmitMs = json.optDouble("renderSubmitMs", Double.NaN),
                        renderMs = json.optDouble("renderMs", Double.NaN),
                    )
                } catch (e: Throwable) {
                    RenderFrameResult(
                        ok = false,
                        error = raw,
                        renderSubmitMs = Double.NaN,
                        renderMs = Double.NaN,
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "ArctrlMirrorDepth"
        /**
         * Upper bound on idle slots kept in inputSlotPool.
         */
        private const val MAX_POOLED_INPUT_SLOTS = 3
    }
}
