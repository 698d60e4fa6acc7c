package com.nortevo.arctrl

import android.graphics.Rect
import android.hardware.HardwareBuffer

/**
 * Only processFrame is required. Layered frames otherwise fall back to the base buffer, ignoring
 * the layer and rect.
 */
interface HardwareBufferFrameProcessor {
    fun processFrame(frameId: Long, hardwareBuffer: HardwareBuffer, width: Int, height: Int): Boolean
    /** Optional layer-aware path. By default processes the base buffer with [processFrame]. */
    fun processLayeredFrame(frameId: Long, baseHardwareBuffer: HardwareBuffer, layerHardwareBuffer: HardwareBuffer?, layerRect: Rect, width: Int, height: Int): Boolean = processFrame(frameId, baseHardwareBuffer, width, height)
    /** Optional description of a failure; null by default. */
    fun failureMessage(): String? = null
}
