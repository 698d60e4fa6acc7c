/*
 * Wraps a native Vulkan renderer, held as a Long handle, behind Kotlin methods that forward to JNI
 * functions from the arctrl_mirror library. The handle is created once at construction from the
 * ZipDepthConfig model size and frame cap plus the given maxDisparity. Apart from close and
 * nativeHandleForDepthPipeline, each method reads the handle under a shared read lock. A zero
 * handle means the renderer is closed: String-returning methods then return the RELEASED message,
 * and Unit methods do nothing. close takes the write lock, so it waits for calls already in
 * progress before zeroing and releasing the handle.
 */
package com.nortevo.arctrl

import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.view.Surface
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * maxDisparity goes unchanged to nativeCreate. The companion object's init runs when the class is
 * initialized, so the library is loaded before this constructor calls nativeCreate.
 */
class VulkanStereoDepthRenderer(maxDisparity: Float = 0.015f) : AutoCloseable {
    /**
     * Volatile because nativeHandleForDepthPipeline reads it without the lock, and it must still
     * see the zero that close writes. If nativeCreate returns 0, the instance behaves as already
     * released from the start.
     */
    @Volatile
    private var nativeHandle = nativeCreate(
        modelWidth = ZipDepthConfig.MODEL_WIDTH,
        modelHeight = ZipDepthConfig.MODEL_HEIGHT,
        maxFps = ZipDepthConfig.MAX_FPS,
        maxDisparity = maxDisparity,
    )

    /**
     * Native calls hold the read lock and close holds the write lock, so the handle is not released
     * while a call is still using it.
     */
    private val lock = ReentrantReadWriteLock()

    /**
     * The surface may be null, and it is passed through as is. The returned String comes straight
     * from native code.
     */
    fun setSurface(surface: Surface?): String {
        lock.read {
            // Copying the field into a local means the zero check and the native call use one
            // value; the read lock keeps close from changing it in between.
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeSetSurface(handle, surface)
        }
    }

    /**
     * The Rect is split into its left, top, right and bottom ints for the native signature.
     * Nothing is returned, so a call on a released renderer is silently dropped.
     */
    internal fun setDecoderFrame(frameId: Long, crop: Rect, matrix: Int, range: Int, transfer: Int) {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return
            nativeSetDecoderFrame(
                handle,
                frameId,
                crop.left,
                crop.top,
                crop.right,
                crop.bottom,
                matrix,
                range,
                transfer,
            )
        }
    }

    fun captureSourceFrame(frameId: Long, hardwareBuffer: HardwareBuffer): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeCaptureSourceFrame(handle, frameId, hardwareBuffer)
        }
    }

    fun renderFlatStartupFrame(frameId: Long, hardwareBuffer: HardwareBuffer): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeRenderFlatStartupFrame(handle, frameId, hardwareBuffer)
        }
    }

    /**
     * Unit-returning like releaseFrame, so after close it quietly does nothing rather than
     * reporting RELEASED.
     */
    fun releaseSourceFrame(frameId: Long) {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return
            nativeReleaseSourceFrame(handle, frameId)
        }
    }

    fun releaseFrame(frameId: Long) {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return
            nativeReleaseFrame(handle, frameId)
        }
    }

    fun renderDepthFrame(frameId: Long): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeRenderDepthFrame(handle, frameId)
        }
    }

    fun submitDepthRender(frameId: Long): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeSubmitDepthRender(handle, frameId)
        }
    }

    fun redrawDepthFrame(frameId: Long): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeRedrawDepthFrame(handle, frameId)
        }
    }

    /**
     * The caller's depth array is handed to native code together with the frameId.
     */
    fun submitDepthForDeviceTest(frameId: Long, depth: FloatArray): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeSubmitDepthForDeviceTest(handle, frameId, depth)
        }
    }

    fun renderFlatFrame(frameId: Long): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeRenderFlatFrame(handle, frameId)
        }
    }

    /**
     * Returns String? because the processor's result is returned directly. The handle is used
     * inside the read lock, so close cannot release it while the processor is submitting.
     */
    internal fun submitDepthInputSlot(
        processor: ZipDepthProcessor,
        frameId: Long,
        slot: ZipDepthProcessor.NativeInputSlot,
    ): String? {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return processor.submitInputSlotDepthFrame(handle, frameId, slot)
        }
    }

    /**
     * The enum is sent to native code as its rendererNativeValue Int.
     */
    fun setStereoDepthEffect(renderMode: MirrorStereoRenderMode): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeSetStereoDepthEffect(handle, renderMode.rendererNativeValue)
        }
    }

    /**
     * The format is sent to native code as its nativeValue Int.
     */
    internal fun setContentFormat(contentFormat: StereoContentFormat): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeSetContentFormat(handle, contentFormat.nativeValue)
        }
    }

    /**
     * cropScaleX and cropScaleY default to 1f, so callers that only set cropToFill and compression
     * send scales of 1.
     */
    fun setCropToFill(
        cropToFill: Boolean,
        horizontalPackingCompression: Float,
        cropScaleX: Float = 1f,
        cropScaleY: Float = 1f,
    ): String {
        lock.read {
            val handle = nativeHandle
            if (handle == 0L) return RELEASED
            return nativeSetCropToFill(
                handle,
                cropToFill,
                horizontalPackingCompression,
                cropScaleX,
                cropScaleY,
            )
        }
    }

    /**
     * Takes no lock, unlike the other methods. When the renderer is closed it throws
     * IllegalStateException with the RELEASED text instead of returning it.
     */
    internal fun nativeHandleForDepthPipeline(): Long {
        val handle = nativeHandle
        check(handle != 0L) { RELEASED }
        return handle
    }

    /**
     * The field is zeroed before nativeRelease, so any call that gets the read lock afterwards
     * sees 0. A second close finds 0 and skips the release.
     */
    override fun close() {
        lock.write {
            val handle = nativeHandle
            nativeHandle = 0L
            if (handle != 0L) nativeRelease(handle)
        }
    }

    private external fun nativeCreate(modelWidth: Int, modelHeight: Int, maxFps: Int, maxDisparity: Float): Long
    private external fun nativeSetSurface(handle: Long, surface: Surface?): String
    private external fun nativeSetDecoderFrame(
        handle: Long,
        frameId: Long,
        cropLeft: Int,
        cropTop: Int,
        cropRight: Int,
        cropBottom: Int,
        matrix: Int,
        range: Int,
        transfer: Int,
    )
    private external fun nativeCaptureSourceFrame(handle: Long, frameId: Long, hardwareBuffer: HardwareBuffer): String
    private external fun nativeRenderFlatStartupFrame(handle: Long, frameId: Long, hardwareBuffer: HardwareBuffer): String
    private external fun nativeReleaseSourceFrame(handle: Long, frameId: Long)
    private external fun nativeReleaseFrame(handle: Long, frameId: Long)
    private external fun nativeRenderDepthFrame(handle: Long, frameId: Long): String
    private external fun nativeSubmitDepthRender(handle: Long, frameId: Long): String
    private external fun nativeRedrawDepthFrame(handle: Long, frameId: Long): String
    private external fun nativeSubmitDepthForDeviceTest(handle: Long, frameId: Long, depth: FloatArray): String
    private external fun nativeRenderFlatFrame(handle: Long, frameId: Long): String
    private external fun nativeSetStereoDepthEffect(handle: Long, renderMode: Int): String
    private external fun nativeSetContentFormat(handle: Long, contentFormat: Int): String
    private external fun nativeSetCropToFill(
        handle: Long,
        cropToFill: Boolean,
        horizontalPackingCompression: Float,
        cropScaleX: Float,
        cropScaleY: Float,
    ): String
    private external fun nativeRelease(handle: Long)

    companion object {
        // Used both as the return value of String methods after close and as the check message in
        // nativeHandleForDepthPipeline.
        private const val RELEASED = "Vulkan stereo renderer is released"

        init {
            System.loadLibrary("arctrl_mirror")
        }
    }
}
