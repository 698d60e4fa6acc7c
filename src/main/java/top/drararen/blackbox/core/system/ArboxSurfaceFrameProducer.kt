/*
 * Runs a background thread that keeps one Surface supplied with frames, preferring a writer from
 * the optional real-frame factory and falling back to a solid red frame from
 * ArboxSyntheticCameraFrameSource. start launches the worker; stop clears running and the thread
 * reference, interrupts the worker and closes the ImageWriter, and the worker's loop checks both
 * fields so a stopped worker exits. When a real writer fails or cannot be opened, the loop writes
 * synthetic frames every frameIntervalMs and tries to open again once REAL_FRAME_RETRY_INTERVAL_MS
 * has passed. Synthetic frames go through ImageWriter with Canvas as fallback, or through Canvas
 * alone, per WriterPolicy, and the worker and stop share the ImageWriter under the object's lock.
 */
package top.drararen.blackbox.core.system

import android.graphics.Canvas
import android.media.Image
import android.media.ImageWriter
import android.os.SystemClock
import android.view.Surface
import java.io.Closeable
import top.drararen.blackbox.utils.Slog

/**
 * Feeds frames into one Surface. Real frames come from the optional factory;
 * otherwise a synthetic frame is written through ImageWriter or Canvas,
 * depending on the [WriterPolicy].
 */
internal class ArboxSurfaceFrameProducer private constructor(
    private val surface: Surface?,
    private val policy: WriterPolicy,
    private val frameSource: ArboxSyntheticCameraFrameSource,
    private val realFrameWriterFactory: RealFrameWriterFactory?,
) : Runnable {
    /**
     * Chosen by the factory methods; under IMAGE_WRITER_FIRST, any frame for which writeImage
     * returns false is drawn through Canvas instead.
     */
    internal enum class WriterPolicy {
        IMAGE_WRITER_FIRST,

        CANVAS_ONLY,
    }

    /**
     * A true result from writeFrame makes the loop write the next frame at once, while false or a
     * throw makes run close this writer and retry later.
     */
    internal interface RealFrameWriter : Closeable {
        @Throws(
            IllegalAccessException::class,
            NoSuchMethodException::class,
            java.lang.reflect.InvocationTargetException::class,
        )
        fun writeFrame(): Boolean
    }

    internal fun interface RealFrameWriterFactory {
        /**
         * May return null or throw; either case pushes the next open attempt
         * REAL_FRAME_RETRY_INTERVAL_MS into the future.
         */
        fun open(surface: Surface?): RealFrameWriter?
    }

    @Volatile
    private var running = false

    /**
     * Identity of the current worker; stop sets it to null, so the old worker sees it differ from
     * Thread.currentThread() and leaves its loop, even if start has already launched a new one.
     */
    @Volatile
    private var thread: Thread? = null
    /**
     * Created lazily by writeImage and released by closeWriter, both under the object's lock,
     * because stop closes it from another thread.
     */
    private var writer: ImageWriter? = null
    /**
     * These three flags only limit logging to the first failure of each kind for this instance;
     * nothing resets them.
     */
    private var imageWriterFailed = false
    private var canvasFailed = false
    private var realFrameFailed = false
    /**
     * Uptime in milliseconds before which maybeOpenRealFrameWriter will not try to open again; 0
     * lets the next check pass at once.
     */
    private var nextRealFrameOpenAtMs = 0L

    override fun run() {
        var realFrameWriter = openRealFrameWriter()
        try {
            // Example: a real writer that fails at uptime 10000 ms is closed and the next open is
            // allowed at 11500 ms, with about 45 synthetic frames written 33 ms apart in between.
            while (running && thread === Thread.currentThread()) {
                if (realFrameWriter == null) {
                    realFrameWriter = maybeOpenRealFrameWriter()
                    if (realFrameWriter != null) {
                        // Loops back so the new writer produces its first frame with no synthetic
                        // frame or sleep in between.
                        continue
                    }
                }
                if (realFrameWriter != null) {
                    val wroteRealFrame = try {
                        realFrameWriter.writeFrame()
                    } catch (failure: Throwable) {
                        if (!realFrameFailed) {
                            realFrameFailed = true
                            Slog.w(TAG, "Glasses camera frame unavailable: ${message(failure)}")
                        }
                        false
                    }
                    if (wroteRealFrame) {
                        // Real frames are written back to back without sleeping.
                        continue
                    }
                    closeQuietly(realFrameWriter)
                    realFrameWriter = null
                    nextRealFrameOpenAtMs = SystemClock.uptimeMillis() + REAL_FRAME_RETRY_INTERVAL_MS
                }
                if (policy == WriterPolicy.CANVAS_ONLY) {
                    writeCanvas()
                } else if (!writeImage()) {
                    writeCanvas()
                }
                try {
                    // Only the synthetic path sleeps; an interrupt from stop ends the worker with
                    // the interrupt flag restored.
                    Thread.sleep(frameSource.frameIntervalMs().toLong())
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            }
        } finally {
            // Runs on every exit, including a throw, so the worker releases the real writer and
            // ImageWriter itself as well as stop doing so.
            closeQuietly(realFrameWriter)
            closeWriter()
        }
    }

    fun start() {
        // A null surface leaves the producer inert, which is what lets writeCanvas and writeImage
        // use surface!! on the worker thread.
        if (surface == null) return
        synchronized(this) {
            // A second start while running does nothing, so only one worker is launched per
            // running period.
            if (running) return
            running = true
            Thread(this, "ArboxCameraSyntheticSurface").also { thread = it }.start()
        }
    }

    fun stop() {
        val worker = synchronized(this) {
            running = false
            // Taken and cleared under the same lock as start, so the thread interrupted below is
            // the one registered when stop was called.
            thread.also { thread = null }
        }
        worker?.interrupt()
        // Closing here and again in run's finally is harmless because closeWriter returns early
        // once writer is null.
        closeWriter()
    }

    @Synchronized
    private fun closeWriter() {
        val old = writer ?: return
        writer = null
        try {
            old.close()
        } catch (_: Throwable) {
        }
    }

    private fun maybeOpenRealFrameWriter(): RealFrameWriter? {
        if (realFrameWriterFactory == null) return null
        val now = SystemClock.uptimeMillis()
        if (now < nextRealFrameOpenAtMs) return null
        // Releases the synthetic ImageWriter's connection to the surface before the real writer
        // opens on the same surface.
        closeWriter()
        return openRealFrameWriter()
    }

    private fun openRealFrameWriter(): RealFrameWriter? {
        val factory = realFrameWriterFactory ?: return null
        return try {
            factory.open(surface).also {
                // A null writer counts as a failure and delays the next try; a successful open
                // resets the deadline.
                nextRealFrameOpenAtMs =
                    if (it == null) SystemClock.uptimeMillis() + REAL_FRAME_RETRY_INTERVAL_MS
                    else 0L
            }
        } catch (failure: Throwable) {
            if (!realFrameFailed) {
                realFrameFailed = true
                Slog.w(TAG, "Glasses camera output unavailable: ${message(failure)}")
            }
            nextRealFrameOpenAtMs = SystemClock.uptimeMillis() + REAL_FRAME_RETRY_INTERVAL_MS
            null
        }
    }

    private fun writeCanvas() {
        var canvas: Canvas? = null
        try {
            // A null dirty rectangle locks the whole surface.
            canvas = surface!!.lockCanvas(null)
            frameSource.draw(canvas)
            surface.unlockCanvasAndPost(canvas)
            // Clearing the reference keeps finally from posting the same canvas twice; if draw
            // throws, finally still unlocks it so the surface is not left locked.
            canvas = null
        } catch (failure: Throwable) {
            if (!canvasFailed) {
                canvasFailed = true
                Slog.w(TAG, "Canvas synthetic frame unavailable: ${message(failure)}")
            }
        } finally {
            canvas?.let {
                try {
                    surface!!.unlockCanvasAndPost(it)
                } catch (_: Throwable) {
                }
            }
        }
    }

    @Synchronized
    private fun writeImage(): Boolean {
        var image: Image? = null
        return try {
            // The writer is kept across frames and rebuilt only after a failure closed it; 3 is
            // the most images it may have dequeued at once.
            val current = writer ?: ImageWriter.newInstance(surface!!, 3).also { writer = it }
            image = current.dequeueInputImage()
            frameSource.write(image)
            current.queueInputImage(image)
            true
        } catch (failure: Throwable) {
            if (!imageWriterFailed) {
                imageWriterFailed = true
                Slog.w(TAG, "ImageWriter synthetic frame unavailable: ${message(failure)}")
            }
            // Drops the dequeued image unposted and closes the writer, so the next call builds a
            // fresh one.
            image?.close()
            closeWriter()
            false
        }
    }

    companion object {
        private const val TAG = "ArboxSurfaceFrameProducer"
        private const val REAL_FRAME_RETRY_INTERVAL_MS = 1_500L

        @JvmStatic
        fun canvasOnly(surface: Surface?): ArboxSurfaceFrameProducer =
            canvasOnly(surface, null)

        @JvmStatic
        fun canvasOnly(
            surface: Surface?,
            realFrameWriterFactory: RealFrameWriterFactory?,
        ): ArboxSurfaceFrameProducer = ArboxSurfaceFrameProducer(
            surface = surface,
            policy = WriterPolicy.CANVAS_ONLY,
            frameSource = ArboxSyntheticCameraFrameSource.red(),
            realFrameWriterFactory = realFrameWriterFactory,
        )

        @JvmStatic
        fun imageWriterFirst(
            surface: Surface?
        ): ArboxSurfaceFrameProducer =
            imageWriterFirst(surface, null)

        @JvmStatic
        fun imageWriterFirst(
            surface: Surface?,
            realFrameWriterFactory: RealFrameWriterFactory?,
        ): ArboxSurfaceFrameProducer = ArboxSurfaceFrameProducer(
            surface = surface,
            policy = WriterPolicy.IMAGE_WRITER_FIRST,
            frameSource = ArboxSyntheticCameraFrameSource.red(),
            realFrameWriterFactory = realFrameWriterFactory,
        )

        private fun closeQuietly(closeable: Closeable?) {
            if (closeable == null) return
            try {
                closeable.close()
            } catch (_: Throwable) {
            }
        }

        private fun message(throwable: Throwable): String {
            // Logs name the deepest cause, e.g. an InvocationTargetException wrapping
            // IllegalStateException("busy") is logged as "IllegalStateException: busy".
            val root = rootCause(throwable)
            return "${root::class.java.simpleName}: ${root.message}"
        }

        private fun rootCause(throwable: Throwable): Throwable {
            val cause = throwable.cause ?: return throwable
            return rootCause(cause)
        }
    }
}
