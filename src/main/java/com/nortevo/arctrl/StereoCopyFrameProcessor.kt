/*
 * Renders each frame flat through the renderer, passes any error string to onError, and returns
 * false so the caller knows the frame was not processed.
 */
package com.nortevo.arctrl

import android.hardware.HardwareBuffer

internal class StereoCopyFrameProcessor(
    private val renderer: StereoDepthRendererController,
    private val onError: (String) -> Unit,
) : HardwareBufferFrameProcessor {
    override fun processFrame(frameId: Long, hardwareBuffer: HardwareBuffer, width: Int, height: Int): Boolean {
        val error = renderer.renderFlatHardwareBuffer(frameId, hardwareBuffer)
        if (error != null) {
            onError(error)
            return false
        }
        return true
    }
}
