/*
 * Wraps a native depth-preprocessing object, sized from ZipDepthConfig's model dimensions, that
 * turns HardwareBuffer frames into float input tensors. Every call is synchronized on the instance
 * and reads the native handle. close zeroes that handle before releasing it, so calls made after
 * close fail the release check instead of reaching native code.
 */
package com.nortevo.arctrl

import android.hardware.HardwareBuffer

class VulkanDepthTensorBuilder : AutoCloseable {
  private var nativeHandle: Long = nativeCreate(ZipDepthConfig.MODEL_WIDTH, ZipDepthConfig.MODEL_HEIGHT)

  @Synchronized
  fun probeHardwareBuffer(buffer: HardwareBuffer): String? =
    nativeHandle.also { check(it != 0L) { "VulkanDepthTensorBuilder is released" } }.let { handle ->
      nativeProbeHardwareBuffer(handle, buffer)
    }

  @Synchronized
  fun buildInputTensor(buffer: HardwareBuffer): FloatArray =
    nativeHandle.also { check(it != 0L) { "VulkanDepthTensorBuilder is released" } }.let { handle ->
      nativeBuildInputTensor(handle, buffer)
    }

  @Synchronized
  fun buildInputTensor(buffer: HardwareBuffer, output: FloatArray) {
    check(nativeHandle != 0L) { "VulkanDepthTensorBuilder is released" }
    // The caller-supplied array must hold exactly INPUT_ELEMENTS floats; any other size throws
    // before native code is called.
    check(output.size == ZipDepthConfig.INPUT_ELEMENTS) {
      "Expected ZipDepth input elements=${ZipDepthConfig.INPUT_ELEMENTS}, got ${output.size}"
    }
    nativeBuildInputTensorInto(nativeHandle, buffer, output)
  }

  @Synchronized
  fun captureFrame(frameId: Long, buffer: HardwareBuffer): FloatArray =
    nativeHandle.also { check(it != 0L) { "VulkanDepthTensorBuilder is released" } }.let { handle ->
      nativeCaptureFrame(handle, frameId, buffer)
    }

  @Synchronized
  fun releaseFrame(frameId: Long) {
    // Unlike the other calls, this one is silently skipped after close, so releasing frames during
    // shutdown does not throw.
    if (nativeHandle != 0L) nativeReleaseFrame(nativeHandle, frameId)
  }

  /**
   * The returned handle stays valid only until close; the lock covers just this read, not the
   * caller's later use of the handle.
   */
  @Synchronized
  internal fun nativeHandleForDepthPipeline(): Long =
    nativeHandle.also { check(it != 0L) { "VulkanDepthTensorBuilder is released" } }

  @Synchronized
  override fun close() {
    // Zeroing the handle before release makes a second close a no-op.
    val handle = nativeHandle
    nativeHandle = 0L
    if (handle != 0L) nativeRelease(handle)
  }

  companion object {
    /**
     * Loaded once when the class is initialised, which happens before the nativeCreate call in the
     * property initialiser runs.
     */
    init {
      System.loadLibrary("onnxruntime")
      System.loadLibrary("arctrl_mirror")
      System.loadLibrary("arctrl_depth")
    }

    @JvmStatic
    private external fun nativeCreate(modelWidth: Int, modelHeight: Int): Long

    @JvmStatic
    private external fun nativeRelease(handle: Long)

    @JvmStatic
    private external fun nativeProbeHardwareBuffer(handle: Long, buffer: HardwareBuffer): String?

    @JvmStatic
    private external fun nativeBuildInputTensor(handle: Long, buffer: HardwareBuffer): FloatArray

    @JvmStatic
    private external fun nativeBuildInputTensorInto(handle: Long, buffer: HardwareBuffer, output: FloatArray)

    @JvmStatic
    private external fun nativeCaptureFrame(handle: Long, frameId: Long, buffer: HardwareBuffer): FloatArray

    @JvmStatic
    private external fun nativeReleaseFrame(handle: Long, frameId: Long)
  }
}
