/*
 * Routes each mirrored frame either to a depth pipeline or to a flat stereo copy processor,
 * depending on the selected content format, and keeps the renderer's content format and depth
 * effect matched to that choice. select() switches formats at runtime under the same lock as the
 * frame methods, so frame calls wait until a switch is fully applied. Switching to 2D-to-3D is
 * refused when no depth pipeline was supplied at construction, because the pipeline cannot be
 * created later.
 */
package com.nortevo.arctrl

import android.graphics.Rect
import android.hardware.HardwareBuffer

internal class StereoContentFrameProcessor(
    private val renderer: StereoDepthRendererController,
    private val depthPipeline: MirrorDepthPipeline?,
    initialRenderMode: MirrorStereoRenderMode,
    private val onError: (String) -> Unit,
) : RetainedHardwareBufferFrameProcessor {
    private val copyProcessor = StereoCopyFrameProcessor(renderer, onError)
    /**
     * Only DEPTH_MAP is kept as a depth mode; any other initial mode maps to STEREO.
     */
    private val depthRenderMode = if (initialRenderMode == MirrorStereoRenderMode.DEPTH_MAP) {
        MirrorStereoRenderMode.DEPTH_MAP
    } else {
        MirrorStereoRenderMode.STEREO
    }
    /**
     * Volatile because state() and failureMessage() read it without the lock. It starts as
     * TWO_D_TO_3D when the initial mode uses depth inference, otherwise TWO_D.
     */
    @Volatile
    private var selected = if (initialRenderMode.usesDepthInference) {
        StereoContentFormat.TWO_D_TO_3D
    } else {
        StereoContentFormat.TWO_D
    }

    init {
        // Runs at construction so the renderer matches the initial selection before the first
        // frame arrives.
        applyRendererState(selected, preserveInitialDepthMode = true)
    }

    fun state(): StereoContentFormatState {
        return StereoContentFormatState(
            screenStereo = true,
            selected = selected,
            depthConversionAvailable = depthPipeline != null,
        )
    }

    @Synchronized
    fun select(format: StereoContentFormat): StereoContentFormatResult {
        // The refusal result still carries the current state, so the caller can refresh its
        // display without a separate query.
        if (format.usesDepthInference && depthPipeline == null) {
            return StereoContentFormatResult(
                success = false,
                message = "启动投屏时没有开启 2D 转 3D，运行中无法启用",
                state = state(),
            )
        }

        selected = format
        applyRendererState(format, preserveInitialDepthMode = false)
        return StereoContentFormatResult(
            success = true,
            message = "内容格式已切换为${format.label}",
            state = state(),
        )
    }

    @Synchronized
    override fun processFrame(
        frameId: Long,
        hardwareBuffer: HardwareBuffer,
        width: Int,
        height: Int,
    ): Boolean {
        return activeProcessor().processFrame(frameId, hardwareBuffer, width, height)
    }

    @Synchronized
    override fun processRetainedFrame(
        frameId: Long,
        hardwareBuffer: HardwareBuffer,
        width: Int,
        height: Int,
        releaseSource: () -> Unit,
    ): Boolean {
        val processor = activeProcessor()
        // A retained-capable processor decides itself when to release the source; otherwise the
        // source is released only after a successful synchronous frame and stays held on failure.
        if (processor is RetainedHardwareBufferFrameProcessor) {
            return processor.processRetainedFrame(frameId, hardwareBuffer, width, height, releaseSource)
        }

        val processed = processor.processFrame(frameId, hardwareBuffer, width, height)
        if (processed) {
            releaseSource()
        }
        return processed
    }

    @Synchronized
    override fun processLayeredFrame(
        frameId: Long,
        baseHardwareBuffer: HardwareBuffer,
        layerHardwareBuffer: HardwareBuffer?,
        layerRect: Rect,
        width: Int,
        height: Int,
    ): Boolean {
        return activeProcessor().processLayeredFrame(frameId, baseHardwareBuffer, layerHardwareBuffer, layerRect, width, height)
    }

    override fun failureMessage(): String? {
        return activeProcessor().failureMessage()
    }

    private fun activeProcessor(): HardwareBufferFrameProcessor {
        return if (selected.usesDepthInference) {
            // Throws IllegalStateException if a depth format is selected while no pipeline exists.
            checkNotNull(depthPipeline)
        } else {
            copyProcessor
        }
    }

    // Only the initial setup keeps a requested depth-map mode; later switches to depth inference use plain stereo.
    private fun applyRendererState(format: StereoContentFormat, preserveInitialDepthMode: Boolean) {
        renderer.setContentFormat(format, onError)
        renderer.setStereoDepthEffect(
            if (format.usesDepthInference) {
                if (preserveInitialDepthMode) depthRenderMode else MirrorStereoRenderMode.STEREO
            } else {
                MirrorStereoRenderMode.STEREO_COPY
            },
            onError,
        )
    }
}
