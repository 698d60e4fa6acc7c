/*
 * Wraps an external OES GL texture in a SurfaceTexture and Surface that camera producers write
 * into. The constructor and close make GL calls, so they must run on a thread with a current GL
 * context. The frame listener only sets a flag, and update, called on the GL thread, latches the
 * newest frame and its transform matrix. aspectRatio combines that matrix with the buffer size and
 * rotation, which DesktopCamera sets from its own thread.
 */
package io.nortevo.arlinux

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.util.Log
import android.util.Size
import android.view.Surface
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10
import kotlin.math.hypot

class DesktopCameraTexture : Closeable {
    val texture: Int
    val surface: Surface
    /**
     * Starts at 1280x720 and is also the SurfaceTexture default buffer size; assigning it
     * directly, unlike configure, does not resize the buffer.
     */
    @Volatile var size = Size(1280, 720)
    @Volatile var mirrored = false
    @Volatile var rotation = 0
    /**
     * Stays all zeros until the first update, which is why aspectRatio has a fallback.
     */
    val transform = FloatArray(16)
    private val fresh = AtomicBoolean()
    private val image: SurfaceTexture
    var hasFrame = false
        private set

    init {
        texture = IntArray(1).also { GLES30.glGenTextures(1, it, 0) }[0]
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)
        image = SurfaceTexture(texture).apply {
            setDefaultBufferSize(size.width, size.height)
            setOnFrameAvailableListener { fresh.set(true) }
        }
        surface = Surface(image)
    }

    fun update(): Boolean {
        // Clearing the flag folds several frame signals that arrive between calls into one
        // updateTexImage.
        if (!fresh.getAndSet(false)) return false
        image.updateTexImage(); image.getTransformMatrix(transform)
        // Logged once, on the first latched frame.
        if (!hasFrame) Log.i("ClassicCapture", "Camera texture size=$size rotation=$rotation aspect=$aspectRatio transform=${transform.contentToString()}")
        hasFrame = true
        return true
    }

    val aspectRatio: Float
        get() {
            // With an identity transform at 1280x720, the column is 1280 and the row is 720,
            // giving a crop of 1.78; a rotation of 90 or 270 turns this into 0.5625.
            val columnLength = hypot(
                (transform[0] * size.width).toDouble(), (transform[1] * size.height).toDouble()
            ).toFloat()
            val rowLength = hypot(
                (transform[4] * size.width).toDouble(), (transform[5] * size.height).toDouble()
            ).toFloat()
            val crop = if (columnLength > 0f && rowLength > 0f) columnLength / rowLength else size.width.toFloat() / size.height
            return if (rotation % 180 == 0) crop else 1f / crop
        }

    /**
     * The buffer is resized before the size is recorded, so readers never see a size the buffer
     * lacks.
     */
    fun configure(value: Size) { image.setDefaultBufferSize(value.width, value.height); size = value }
    override fun close() {
        surface.release(); image.release(); GLES30.glDeleteTextures(1, intArrayOf(texture), 0)
    }
}
