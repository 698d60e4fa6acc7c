/*
 * Feeds decoded video frames into a stereo renderer. Frames arrive either through a Surface owned
 * by VulkanDecoderSurface or as HardwareBuffers with MediaFormat metadata. Both paths end in
 * processDecodedFrame, which assigns a frame id, hands crop and color codes to the renderer, then
 * passes the buffer to the frame processor. A depth pipeline exists only when the render mode uses
 * depth inference. One lock guards the decoder surface, frame counter and closed flag, and errors
 * from every component reach the optional listener.
 */
package com.nortevo.arctrl

import android.content.Context
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.media.MediaFormat
import android.os.Build
import android.view.Surface

class MoonlightStereoOutput(
    context: Context,
    renderModeValue: Int,
    private val listener: Listener? = null,
) : AutoCloseable {
    interface Listener {
        fun onReadyChanged(ready: Boolean)
        fun onFrameRendered()
        fun onError(message: String)
    }

    companion object {
        const val STREAM_WIDTH = 1920
        const val STREAM_HEIGHT = 1080
    }

    private val appContext = context.applicationContext
    private val renderer = StereoDepthRendererController(
        StereoDisparitySettings.maxDisparity(appContext)
    )
    // Unknown and flat modes fall back to stereo output.
    private val renderMode: MirrorStereoRenderMode =
        MirrorStereoRenderMode.fromNativeValue(renderModeValue)
            ?.takeIf { it != MirrorStereoRenderMode.FLAT }
            ?: MirrorStereoRenderMode.STEREO
    /**
     * When the pipeline is built, its readiness changes go straight to the listener, and its
     * errors go through notifyError.
     */
    private val depthPipeline = if (renderMode.usesDepthInference) {
        MirrorDepthPipeline(appContext, renderer, { ready -> listener?.onReadyChanged(ready) }, ::notifyError)
    } else null
    private val frameProcessor = StereoContentFrameProcessor(
        renderer = renderer,
        depthPipeline = depthPipeline,
        initialRenderMode = renderMode,
        onError = ::notifyError,
    )
    private val lock = Any()
    private var decoderOutput: VulkanDecoderSurface? = null
    /**
     * Post-incremented under the lock, so the first frame gets id 1 and each later frame gets the
     * next number.
     */
    private var nextFrameId = 1L
    @Volatile
    private var closed = false

    /**
     * The effect and crop are set before the depth pipeline starts. The crop uses a horizontal
     * compression of 1f until setScreenCompression changes it.
     */
    init {
        renderer.setStereoDepthEffect(renderMode, ::notifyError)
        renderer.setCropToFill(false, 1f, ::notifyError)
        depthPipeline?.start()
    }

    fun setOutputSurface(surface: Surface?) {
        renderer.setSurface(surface, ::notifyError)
    }

    fun setScreenCompression(horizontalCompression: Float) {
        renderer.setCropToFill(false, horizontalCompression, ::notifyError)
    }

    internal fun contentState(): StereoContentFormatState = frameProcessor.state()

    internal fun selectContent(format: StereoContentFormat): StereoContentFormatResult =
        frameProcessor.select(format)

    /**
     * Any earlier decoder surface is closed first. If close runs while the new surface is being
     * built, that surface is closed and an IllegalStateException is thrown.
     */
    fun startDecoderSurface(width: Int, height: Int): Surface {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "Moonlight stereo output requires Android 10 or newer"
        }
        require(width > 0 && height > 0) { "Invalid decoder surface size ${width}x$height" }
        stopDecoderSurface()
        val output = VulkanDecoderSurface(
            width,
            height,
            null,
            onError = ::notifyError,
            consumeFrame = ::processDecodedFrame,
        )
        synchronized(lock) {
            if (closed) {
                output.close()
                error("Moonlight stereo output is closed")
            }
            decoderOutput = output
        }
        return output.surface
    }

    fun stopDecoderSurface() {
        // Only the swap happens under the lock. The old surface is closed after the lock is
        // released.
        val old = synchronized(lock) {
            val value = decoderOutput
            decoderOutput = null
            value
        }
        old?.close()
    }

    fun consumeDecoderHardwareBuffer(buffer: HardwareBuffer, format: MediaFormat): String? {
        // MediaFormat crop edges are inclusive, so +1 turns them into exclusive Rect edges. With
        // no crop keys on a 1920-wide format, right becomes 1919 + 1 = 1920.
        val crop = Rect(
            format.getInteger("crop-left", 0),
            format.getInteger("crop-top", 0),
            format.getInteger("crop-right", format.getInteger("width", buffer.width) - 1) + 1,
            format.getInteger("crop-bottom", format.getInteger("height", buffer.height) - 1) + 1,
        )
        if (
            crop.isEmpty ||
            crop.left < 0 || crop.top < 0 ||
            crop.right > buffer.width || crop.bottom > buffer.height
        ) {
            return "Invalid decoder crop $crop for ${buffer.width}x${buffer.height}"
        }
        // Color standards map to renderer codes: BT.709 is 2, both BT.601 variants are 1, BT.2020
        // is 3, and anything else is 0.
        val matrix = when (format.getInteger("color-standard", 0)) {
            MediaFormat.COLOR_STANDARD_BT709 -> 2
            MediaFormat.COLOR_STANDARD_BT601_PAL, MediaFormat.COLOR_STANDARD_BT601_NTSC -> 1
            MediaFormat.COLOR_STANDARD_BT2020 -> 3
            else -> 0
        }
        // Other color-range values fall through to 0.
        val range = when (format.getInteger("color-range", 0)) {
            MediaFormat.COLOR_RANGE_FULL -> 1
            MediaFormat.COLOR_RANGE_LIMITED -> 2
            else -> 0
        }
        // Buffers handed in directly always use transfer 0.
        return processDecodedFrame(buffer, crop, matrix, range, 0)
    }

    /**
     * The closed flag is flipped once under the lock, so repeated calls return early. Teardown
     * order is decoder surface, then depth pipeline, then renderer.
     */
    override fun close() {
        val shouldClose = synchronized(lock) {
            if (closed) {
                false
            } else {
                closed = true
                true
            }
        }
        if (!shouldClose) return
        stopDecoderSurface()
        depthPipeline?.close()
        renderer.close()
    }

    /**
     * Returns null when the frame rendered, or an error message when it did not.
     */
    private fun processDecodedFrame(
        buffer: HardwareBuffer,
        crop: Rect,
        matrix: Int,
        range: Int,
        transfer: Int,
    ): String? {
        val frameId = synchronized(lock) {
            // The return inside the inline synchronized block leaves the whole function without
            // consuming an id.
            if (closed) return "Stereo output is closed"
            nextFrameId++
        }
        renderer.setDecoderFrame(frameId, crop, matrix, range, transfer)
        val rendered = frameProcessor.processFrame(
            frameId,
            buffer,
            crop.width(),
            crop.height(),
        )
        if (rendered) {
            listener?.onFrameRendered()
            return null
        }
        // Falls back to a generic message when the processor reports no failure of its own.
        return frameProcessor.failureMessage() ?: "Moonlight stereo frame was not consumed"
    }

    private fun notifyError(message: String) {
        listener?.onError(message)
    }
}
