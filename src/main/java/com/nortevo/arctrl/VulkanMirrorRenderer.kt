/*
 * Holds a native renderer handle and forwards surface setup, rotation, crop-to-fill and frame
 * drawing to it under the instance lock. Each call returns the native result string, which
 * VulkanDecoderSurface treats as an error when it is non-null. Once close has zeroed the handle,
 * every call returns the RELEASED message instead of throwing.
 */
package com.nortevo.arctrl

import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.view.Surface

/** GPU renderer from Vulkan-imported AHardwareBuffer to a direct Android surface. */
class VulkanMirrorRenderer : AutoCloseable {
  private var nativeHandle: Long = nativeCreate()

  @Synchronized
  fun setSurface(surface: Surface?): String? =
    if (nativeHandle == 0L) RELEASED else nativeSetSurface(nativeHandle, surface)

  @Synchronized
  fun setOutputRotation(degrees: Int): String? =
    if (nativeHandle == 0L) RELEASED else nativeSetOutputRotation(nativeHandle, degrees)

  /**
   * Passes a zero crop rectangle and zero matrix, range and transfer codes, which are the codes
   * VulkanDecoderSurface uses for unrecognised tagging.
   */
  @Synchronized
  fun render(hardwareBuffer: HardwareBuffer): String? =
    if (nativeHandle == 0L) RELEASED else nativeRenderHardwareBuffer(
      nativeHandle,
      hardwareBuffer,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
    )

  /**
   * The crop is passed down as its four edges, including right and bottom, not as a width and
   * height.
   */
  @Synchronized
  internal fun renderDecoded(buffer: HardwareBuffer, crop: Rect, matrix: Int, range: Int, transfer: Int): String? =
    if (nativeHandle == 0L) RELEASED else nativeRenderHardwareBuffer(
      nativeHandle,
      buffer,
      crop.left,
      crop.top,
      crop.right,
      crop.bottom,
      matrix,
      range,
      transfer,
    )

  @Synchronized
  fun renderWaitingFrame(tick: Int): String? =
    if (nativeHandle == 0L) RELEASED else nativeRenderWaitingFrame(nativeHandle, tick)

  @Synchronized
  fun setCropToFill(cropToFill: Boolean, cropScaleX: Float = 1f, cropScaleY: Float = 1f): String? =
    if (nativeHandle == 0L) RELEASED else
      nativeSetCropToFill(nativeHandle, cropToFill, cropScaleX, cropScaleY)

  @Synchronized
  override fun close() {
    // Zeroing the handle before release makes close idempotent.
    val handle = nativeHandle
    nativeHandle = 0L
    if (handle != 0L) nativeRelease(handle)
  }

  /**
   * Declared as instance methods, so JNI receives this renderer object rather than the class.
   */
  private external fun nativeCreate(): Long
  private external fun nativeRelease(handle: Long)
  private external fun nativeSetSurface(handle: Long, surface: Surface?): String?
  private external fun nativeSetOutputRotation(handle: Long, degrees: Int): String?
  private external fun nativeSetCropToFill(handle: Long, cropToFill: Boolean, cropScaleX: Float, cropScaleY: Float): String?
  private external fun nativeRenderWaitingFrame(handle: Long, tick: Int): String?
  private external fun nativeRenderHardwareBuffer(handle: Long, hardwareBuffer: HardwareBuffer, left: Int, top: Int, right: Int, bottom: Int, matrix: Int, range: Int, transfer: Int): String?

  companion object {
    private const val RELEASED = "Vulkan renderer is released"

    // Runs at class initialisation, so the library is present before nativeCreate in the property
    // initialiser runs.
    init {
      System.loadLibrary("arctrl_mirror")
    }
  }
}
