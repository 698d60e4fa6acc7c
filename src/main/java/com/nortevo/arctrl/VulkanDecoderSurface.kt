/*
 * Routes decoded video frames from an ImageReader surface either to a VulkanMirrorRenderer drawing
 * on an output Surface or to a consumeFrame callback. Each image is handled on a private
 * HandlerThread. There, onImage waits for the decoder fence, maps the image's data space to colour
 * codes on API 33 and up, and passes the HardwareBuffer to consume. close posts teardown to that
 * same thread, so teardown never overlaps a frame in progress.
 */
package com.nortevo.arctrl

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.DataSpace
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import android.view.Surface
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean

class VulkanDecoderSurface(
  width: Int,
  height: Int,
  output: Surface?,
  private val onError: (String) -> Unit,
  private val requireHdrMetadata: Boolean = false,
  private val consumeFrame: ((HardwareBuffer, Rect, Int, Int, Int) -> String?)? = null,
) : AutoCloseable {
  private val closed = AtomicBoolean()
  private val renderer = if (output != null) VulkanMirrorRenderer() else null
  /**
   * If creation throws, the renderer already built is closed before rethrowing, because the
   * handler thread does not exist yet at this point.
   */
  private val reader: ImageReader = try {
    ImageReader.newInstance(
      width,
      height,
      ImageFormat.PRIVATE,
      3,
      HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE,
    )
  } catch (throwable: Throwable) {
    renderer?.close()
    throw throwable
  }
  private val thread = HandlerThread("ArctrlVulkanDecodeOutput").also(HandlerThread::start)
  private val handler = Handler(thread.looper)

  /**
   * Volatile because setHdrMetadata may run on any thread while the handler thread reads the
   * value; with requireHdrMetadata set, transfer stays 0 until setHdrMetadata(true) is called.
   */
  @Volatile
  private var hdrMetadata = !requireHdrMetadata
  private var lastError: String? = null
  private var firstFrame = true

  val surface: Surface get() = reader.surface

  fun setHdrMetadata(present: Boolean) {
    hdrMetadata = present
  }

  /**
   * A non-null message from setSurface becomes an IllegalStateException, and any failure here
   * closes reader, renderer and thread before propagating.
   */
  init {
    try {
      renderer?.setSurface(output)?.let { message -> error(message) }
      reader.setOnImageAvailableListener(::onImage, handler)
    } catch (throwable: Throwable) {
      reader.close()
      renderer?.close()
      thread.quitSafely()
      throw throwable
    }
  }

  private fun onImage(source: ImageReader) {
    if (closed.get()) return
    try {
      // Older queued images are dropped, so a slow consumer skips frames instead of falling
      // further behind.
      val image = source.acquireLatestImage() ?: return
      image.use {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !awaitDecoder(it)) {
        return
      }
      val buffer = checkNotNull(it.hardwareBuffer) {
        "Decoder did not provide a HardwareBuffer"
      }
      buffer.use { hardwareBuffer ->
        val error = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          renderTagged(it, hardwareBuffer)
        } else {
          consume(hardwareBuffer, it.cropRect, 0, 0, 0)
        }
        if (error == null && firstFrame) {
          Log.i(TAG, "Imported decoder HardwareBuffer format=${hardwareBuffer.format} size=${hardwareBuffer.width}x${hardwareBuffer.height} crop=${it.cropRect}")
          firstFrame = false
        }
        // lastError is read and written only on the handler thread, and a success resets it, so
        // the results A, A, null, A call onError twice.
        if (error != null && error != lastError) onError(error)
        lastError = error
      }
      }
    } catch (t: RuntimeException) {
      val message = t.message ?: t.javaClass.simpleName
      if (message != lastError) onError(message)
      lastError = message
    }
  }

  /**
   * Returns true when the frame may be used: an invalid fence means there is nothing to wait for,
   * otherwise this blocks until the decoder signals, and the fence is closed either way.
   */
  @RequiresApi(Build.VERSION_CODES.TIRAMISU)
  private fun awaitDecoder(image: Image): Boolean = image.fence.use {
    !it.isValid || it.awaitForever()
  }

  @RequiresApi(Build.VERSION_CODES.TIRAMISU)
  private fun renderTagged(image: Image, buffer: HardwareBuffer): String? {
    val dataSpace = image.dataSpace
    // Color matrix, range and transfer codes understood by the native renderer.
    val matrix = when (DataSpace.getStandard(dataSpace)) {
      DataSpace.STANDARD_BT709 -> 2
      DataSpace.STANDARD_BT601_625, DataSpace.STANDARD_BT601_625_UNADJUSTED,
      DataSpace.STANDARD_BT601_525, DataSpace.STANDARD_BT601_525_UNADJUSTED -> 1
      DataSpace.STANDARD_BT2020 -> 3
      else -> 0
    }
    val range = when (DataSpace.getRange(dataSpace)) {
      DataSpace.RANGE_FULL -> 1
      DataSpace.RANGE_LIMITED -> 2
      else -> 0
    }
    // Example: an ST 2084 frame gets 1 only when hdrMetadata is true, and 0 otherwise.
    val transfer = when {
      !hdrMetadata -> 0
      DataSpace.getTransfer(dataSpace) == DataSpace.TRANSFER_ST2084 -> 1
      DataSpace.getTransfer(dataSpace) == DataSpace.TRANSFER_HLG -> 2
      else -> 0
    }
    return consume(buffer, image.cropRect, matrix, range, transfer)
  }

  private fun consume(
    buffer: HardwareBuffer,
    crop: Rect,
    matrix: Int,
    range: Int,
    transfer: Int,
  ): String? {
    renderer?.let { return it.renderDecoded(buffer, crop, matrix, range, transfer) }
    // Reached only when there is no renderer; a null consumeFrame throws IllegalStateException,
    // which onImage reports like any other error.
    return checkNotNull(consumeFrame)(buffer, crop, matrix, range, transfer)
  }

  override fun close() {
    // compareAndSet posts teardown only once, and the closed flag makes callbacks that are already
    // queued return early.
    if (closed.compareAndSet(false, true)) handler.post {
      try {
        reader.setOnImageAvailableListener(null, null)
        reader.close()
        renderer?.close()
      } finally {
        thread.quitSafely()
      }
    }
  }

  companion object {
    private const val TAG = "ArctrlVulkanDecoder"

    /**
     * Null means setup failed and the caller should use direct output; this path is tried only on
     * API 33 and up in a 64-bit process.
     */
    @JvmStatic
    fun forCarLink(width: Int, height: Int, output: Surface): VulkanDecoderSurface? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Process.is64Bit()) {
        try {
          VulkanDecoderSurface(width, height, output, { Log.w(TAG, it) }, true)
        } catch (error: RuntimeException) {
          Log.i(TAG, "Using direct CarLink output: ${error.message}")
          null
        }
      } else null
  }
}
