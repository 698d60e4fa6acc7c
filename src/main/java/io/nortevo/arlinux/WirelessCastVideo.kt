/*
 * Draws the frames a video decoder writes into a SurfaceTexture onto an optional EGL window
 * surface, using a dedicated HandlerThread that owns the GL context. Construction posts GL setup
 * to that thread, then reports either the decoder Surface and renderer name or the failure through
 * callbacks posted to the main looper, each skipped once closed. outputTo swaps the target window
 * and recomputes the sampling geometry, and each frame callback latches the new image and redraws
 * it into the current target. GL objects are only touched on the gpu thread, while width, height
 * and closed are volatile because other threads read and write them.
 */
package io.nortevo.arlinux

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface

/** Draws decoded video frames from an external texture onto a cast window surface on its own GL thread. */
internal class WirelessCastVideo(
  width: Int,
  height: Int,
  ready: (Surface, String) -> Unit,
  failed: (Throwable) -> Unit,
) : AutoCloseable {
  /**
   * Source size, read on the gpu thread only when outputTo builds geometry, so a sourceSize change
   * takes effect at the next outputTo call.
   */
  @Volatile var width = width
    private set

  @Volatile var height = height
    private set

  private val thread = HandlerThread("wireless-cast-video").apply { start() }
  private val gpu = Handler(thread.looper)
  private val main = Handler(Looper.getMainLooper())
  private var egl: OffscreenEgl? = null
  private var input: SurfaceTexture? = null
  private var decoderSurface: Surface? = null
  /**
   * EGL_NO_SURFACE means no target is attached, and drawFrame then does nothing.
   */
  private var output: EGLSurface = EGL14.EGL_NO_SURFACE
  private var texture = 0
  private var program = 0
  private var geometry: WirelessCastGeometry? = null
  private var outputHeight = 0
  private var transformUniform = -1
  private var originUniform = -1
  private var rightUniform = -1
  private var upUniform = -1
  /**
   * Lets outputTo redraw the last latched image on a new target at once instead of waiting for the
   * next decoded frame.
   */
  private var hasFrame = false
  @Volatile private var closed = false
  /**
   * Texture matrix from the latest frame, applied in the fragment shader after the crop mapping.
   */
  private val transform = FloatArray(16)

  init {
    gpu.post {
      try {
        egl = OffscreenEgl()
        texture = IntArray(1).let {
          GLES30.glGenTextures(1, it, 0)
          it[0]
        }
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES30.glTexParameteri(
          GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
          GLES30.GL_TEXTURE_MIN_FILTER,
          GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
          GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
          GLES30.GL_TEXTURE_MAG_FILTER,
          GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
          GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
          GLES30.GL_TEXTURE_WRAP_S,
          GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glTexParameteri(
          GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
          GLES30.GL_TEXTURE_WRAP_T,
          GLES30.GL_CLAMP_TO_EDGE,
        )
        program = linkGlesProgram(VERTEX, FRAGMENT)
        transformUniform = GLES30.glGetUniformLocation(program, "transform")
        originUniform = GLES30.glGetUniformLocation(program, "origin")
        rightUniform = GLES30.glGetUniformLocation(program, "right")
        upUniform = GLES30.glGetUniformLocation(program, "up")
        val source = SurfaceTexture(texture).also {
          it.setDefaultBufferSize(width, height)
          // The listener runs on the gpu handler, so updateTexImage happens on the thread whose
          // context owns the texture.
          it.setOnFrameAvailableListener({ frameSource ->
            if (!closed) {
              try {
                frame(frameSource)
              } catch (e: RuntimeException) {
                main.post { if (!closed) failed(e) }
              }
            }
          }, gpu)
        }
        input = source
        val surface = Surface(source)
        decoderSurface = surface
        val name = GLES30.glGetString(GLES30.GL_RENDERER) ?: ""
        main.post { if (!closed) ready(surface, name) }
      } catch (e: RuntimeException) {
        main.post { if (!closed) failed(e) }
      }
    }
  }

  fun sourceSize(width: Int, height: Int) {
    // Zero or negative sizes throw IllegalArgumentException and leave the old size in place.
    require(width > 0 && height > 0)
    this.width = width
    this.height = height
  }

  fun outputTo(
    surface: Surface?,
    width: Int,
    height: Int,
    turns: Int = 0,
    cropX: Float = 1f,
    cropY: Float = 1f,
  ) {
    // outputTo owns the passed surface and releases it on every path: when closed, when setup
    // failed, after the EGL surface is made from it, on errors, and when the post is rejected.
    if (closed) {
      surface?.release()
      return
    }
    val accepted =
      gpu.post {
      try {
      // Setup was queued first, so egl is null here only when setup threw before OffscreenEgl was
      // built.
      val offscreen = egl
      if (offscreen == null) {
        surface?.release()
        return@post
      }
      // The old target is always dropped first, so a null surface just detaches.
      detach(offscreen)
      if (closed || surface == null || !surface.isValid) {
        surface?.release()
        return@post
      }
        output =
          EGL14.eglCreateWindowSurface(
            offscreen.display,
            offscreen.config,
            surface,
            intArrayOf(EGL14.EGL_NONE),
            0,
          )
        if (output == EGL14.EGL_NO_SURFACE) {
          Log.w(TAG, "Cannot attach cast surface, EGL error ${EGL14.eglGetError().toString(16)}")
        }
        geometry =
          WirelessCastGeometry(
            width,
            height,
            this.width,
            this.height,
            turns,
            cropX,
            cropY,
          )
        // If geometry returned its input unchanged, origin (0,1), right (1,1) and up (0,0) become
        // uniforms (0,0), (1,0) and (0,1) after the y flip, which is plain texture space.
        val origin = geometry!!.source(0f, 1f)
        val right = geometry!!.source(1f, 1f)
        val up = geometry!!.source(0f, 0f)
        GLES30.glUseProgram(program)
        GLES30.glUniform2f(originUniform, origin.x, 1f - origin.y)
        GLES30.glUniform2f(rightUniform, right.x - origin.x, origin.y - right.y)
        GLES30.glUniform2f(upUniform, up.x - origin.x, origin.y - up.y)
        // Kept so drawFrame can flip the top-down image rect into GL's bottom-up viewport.
        outputHeight = height
        if (hasFrame) {
          drawFrame(offscreen)
        }
        surface.release()
      } catch (e: IllegalArgumentException) {
        // The target surface can be abandoned while this request is still queued.
        Log.d(TAG, "Cast window surface retired", e)
        surface?.release()
      } catch (e: Throwable) {
        surface?.release()
        throw e
      }
      }
    if (!accepted) {
      surface?.release()
    }
  }

  private fun frame(source: SurfaceTexture) {
    val offscreen = egl ?: return
    source.updateTexImage()
    source.getTransformMatrix(transform)
    hasFrame = true
    drawFrame(offscreen)
  }

  private fun drawFrame(offscreen: OffscreenEgl) {
    if (output == EGL14.EGL_NO_SURFACE) return
    // A failed makeCurrent is treated as a lost target.
    if (!EGL14.eglMakeCurrent(offscreen.display, output, output, offscreen.context)) {
      detach(offscreen)
      return
    }
    val geometry = geometry ?: return
    val image = geometry.image
    GLES30.glClearColor(0f, 0f, 0f, 1f)
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
    // For example, outputHeight 1080 and image.bottom 1000 give a viewport y of 80.
    GLES30.glViewport(
      image.left,
      outputHeight - image.bottom,
      image.width(),
      image.height(),
    )
    GLES30.glUseProgram(program)
    GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
    GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
    GLES30.glUniformMatrix4fv(transformUniform, 1, false, transform, 0)
    // With no vertex buffer, IDs 0, 1 and 2 give uv (0,0), (2,0) and (0,2): one oversized triangle
    // whose 0..1 uv part fills the viewport.
    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    if (!EGL14.eglSwapBuffers(offscreen.display, output)) detach(offscreen)
  }

  private fun detach(offscreen: OffscreenEgl) {
    if (output != EGL14.EGL_NO_SURFACE) {
      offscreen.current()
      EGL14.eglDestroySurface(offscreen.display, output)
      output = EGL14.EGL_NO_SURFACE
    }
  }

  override fun close() {
    // Setting closed at once makes queued frame and callback work stop posting results.
    if (closed) return
    closed = true
    gpu.post {
      try {
        // Clearing the listener first stops frame callbacks from reaching a released texture.
        input?.setOnFrameAvailableListener(null)
        decoderSurface?.release()
        input?.release()
        egl?.let { detach(it); it.close() }
      } finally {
        // Runs in finally so the thread ends even if teardown throws.
        thread.quitSafely()
      }
    }
  }

  private companion object {
    const val TAG = "WirelessCastVideo"
    const val VERTEX =
      """#version 300 es
out vec2 uv;
void main() {
    uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
}
"""
    /**
     * Maps uv through the origin/right/up basis, then the SurfaceTexture matrix, and forces alpha
     * to 1.
     */
    const val FRAGMENT =
      """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
uniform samplerExternalOES source;
uniform mat4 transform;
uniform vec2 origin, right, up;
in vec2 uv;
out vec4 color;
void main() {
    color = vec4(texture(source, (transform * vec4(origin + right * uv.x + up * uv.y, 0.0, 1.0)).xy).rgb, 1.0);
}
"""
  }
}
