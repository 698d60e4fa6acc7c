/*
 * Extends HardwareBufferFrameProcessor with a frame call that also receives a releaseSource
 * callback.
 */
package com.nortevo.arctrl

import android.hardware.HardwareBuffer

internal interface RetainedHardwareBufferFrameProcessor : HardwareBufferFrameProcessor {
    fun processRetainedFrame(
        frameId: Long,
        hardwareBuffer: HardwareBuffer,
        width: Int,
        height: Int,
        releaseSource: () -> Unit,
    ): Boolean
}
