package com.nortevo.arglass

import android.content.Context
import android.hardware.usb.UsbManager
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.view.Surface
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decodes the glasses camera's H.265 stream onto a Surface. Frames come from the Beast camera
 * (through its native reader); the library holds no frame reader for the XREAL One Eye camera, so
 * that source reports no camera.
 */
object ArGlassCameraSurfaceWriters {
    private const val NO_CAMERA = "没有可用摄像头"
    private const val OPEN_FAILED = "打开摄像头失败"
    private const val OUTPUT_FAILED = "摄像头输出失败"

    /** The factory the sandbox's camera producer uses: the best source attached. */
    @JvmStatic
    fun sharedBestFactory(
        context: Context,
        options: ArGlassCameraSurfaceOptions,
        listener: ArGlassCameraSurfaceStatusListener?,
    ): ArGlassCameraSurfaceWriterFactory = factory(context.applicationContext, ArGlassCameraSource.BEST, options, listener)

    /** Writes frames from [source] to [surface] on a worker thread until the result is closed. */
    @JvmStatic
    fun start(
        context: Context,
        surface: Surface,
        source: ArGlassCameraSource,
        listener: ArGlassCameraSurfaceStatusListener,
    ): Closeable {
        val running = AtomicBoolean(true)
        val factory = factory(context.applicationContext, source, ArGlassCameraSurfaceOptions(), listener)
        val worker = Thread({
            try {
                factory.open(surface).use { writer -> while (running.get()) writer.writeFrame() }
            } catch (_: InterruptedException) {
            } catch (error: Exception) {
                if (running.get()) listener.onStatus(status(OUTPUT_FAILED, null, detail = error.message))
            }
        }, "ar-glass-camera")
        worker.start()
        return Closeable {
            running.set(false)
            worker.interrupt()
            worker.join(2_000)
        }
    }

    private fun factory(
        context: Context,
        source: ArGlassCameraSource,
        options: ArGlassCameraSurfaceOptions,
        listener: ArGlassCameraSurfaceStatusListener?,
    ): ArGlassCameraSurfaceWriterFactory = Factory(context, source, options, listener)

    /** A named class, so the sandbox can call [open] on it by reflection. */
    internal class Factory(
        private val context: Context,
        private val source: ArGlassCameraSource,
        private val options: ArGlassCameraSurfaceOptions,
        private val listener: ArGlassCameraSurfaceStatusListener?,
    ) : ArGlassCameraSurfaceWriterFactory {
        override fun open(surface: Surface): ArGlassCameraSurfaceWriter {
            val reader = try {
                openReader(context, source)
            } catch (error: Exception) {
                listener?.onStatus(status(OPEN_FAILED, null, detail = error.message))
                throw error
            } ?: run {
                listener?.onStatus(status(NO_CAMERA, null))
                throw IOException(NO_CAMERA)
            }
            return DecodingWriter(reader, surface, options, listener)
        }
    }

    private fun openReader(context: Context, source: ArGlassCameraSource): ArGlassCameraFrameReader? {
        if (source == ArGlassCameraSource.XREAL_ONE_EYE) return null
        val usb = context.getSystemService(UsbManager::class.java) ?: return null
        val device = usb.deviceList.values.firstOrNull { BeastCameraCatalog.identify(it) && usb.hasPermission(it) }
            ?: return null
        val connection = usb.openDevice(device) ?: throw IOException("Cannot open Beast camera")
        val handle = try {
            BeastCameraNative.start(connection.fileDescriptor)
        } catch (error: Throwable) {
            connection.close()
            throw error
        }
        if (handle == 0L) {
            connection.close()
            throw IOException("Beast camera stream did not start")
        }
        return object : ArGlassCameraFrameReader {
            override val name = "Beast"
            override fun readFrame(): ArGlassCameraFrame? =
                BeastCameraNative.readFrame(handle).takeIf { it.isNotEmpty() }
                    ?.let { ArGlassCameraFrame(it, SystemClock.elapsedRealtimeNanos() / 1000) }

            override fun close() {
                BeastCameraNative.stop(handle)
                connection.close()
            }
        }
    }

    private fun status(
        phase: String,
        source: String?,
        counters: LongArray = LongArray(5),
        lastFrameBytes: Int = 0,
        detail: String? = null,
        width: Int = 0,
        height: Int = 0,
    ) = ArGlassCameraSurfaceStatus(
        phase, source, counters[0], counters[1], counters[2], counters[3], counters[4],
        lastFrameBytes, detail, width, height,
    )

    internal class DecodingWriter(
        private val reader: ArGlassCameraFrameReader,
        private val surface: Surface,
        private val options: ArGlassCameraSurfaceOptions,
        private val listener: ArGlassCameraSurfaceStatusListener?,
    ) : ArGlassCameraSurfaceWriter {
        override val sourceName: String get() = reader.name
        private var codec: MediaCodec? = null
        private var emptyReads = 0
        private var lastStatus = 0L
        private var width = 0
        private var height = 0
        /** framesRead, framesRendered, codecConfigFrames, keyFrames, bytesRead. */
        private val counters = LongArray(5)
        private var lastFrameBytes = 0

        override fun writeFrame(): Boolean {
            val frame = reader.readFrame()
            if (frame == null) {
                if (++emptyReads > options.maxEmptyReads) throw IOException("No frames from ${reader.name}")
                return false
            }
            emptyReads = 0
            counters[0]++
            counters[4] += frame.data.size.toLong()
            lastFrameBytes = frame.data.size
            if (frame.codecConfig) counters[2]++
            if (frame.keyFrame) counters[3]++
            val decoder = codec ?: if (frame.codecConfig) start() else return false
            val input = decoder.dequeueInputBuffer(10_000)
            if (input >= 0) {
                decoder.getInputBuffer(input)!!.apply { clear(); put(frame.data) }
                decoder.queueInputBuffer(input, 0, frame.data.size, frame.presentationTimeUs, 0)
            }
            var rendered = false
            val info = MediaCodec.BufferInfo()
            while (true) {
                val output = decoder.dequeueOutputBuffer(info, 0)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.outputFormat.let {
                        width = it.getInteger(MediaFormat.KEY_WIDTH)
                        height = it.getInteger(MediaFormat.KEY_HEIGHT)
                    }
                    continue
                }
                if (output < 0) break
                decoder.releaseOutputBuffer(output, true)
                counters[1]++
                rendered = true
            }
            val now = SystemClock.elapsedRealtime()
            if (now - lastStatus >= options.statusIntervalMs) {
                lastStatus = now
                listener?.onStatus(status("正在显示", reader.name, counters.copyOf(), lastFrameBytes, null, width, height))
            }
            return rendered
        }

        private fun start(): MediaCodec =
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC).also {
                codec = it
                it.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080), surface, null, 0)
                it.start()
            }

        override fun close() {
            try {
                codec?.let {
                    try {
                        it.stop()
                    } finally {
                        it.release()
                    }
                }
                codec = null
            } finally {
                reader.close()
            }
        }
    }
}
