/*
 * Shows a live copy of another view's window on a second display, using the hidden SurfaceControl
 * mirror feature. onCreate sets up a see-through window that takes no input and posts attach.
 * attach waits for both window surfaces, then makes a mirror of the source window and puts it
 * under this window's surface. updateGeometry crops the mirror to the source view and stretches it
 * over the output; layout changes on either view call it again. Once closed, posted callbacks and
 * geometry updates do nothing, and any failure goes to onFailure as a message.
 */
package io.nortevo.arlinux

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.SurfaceControl
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.function.Consumer

class SandboxDisplayMirror(
  context: Context,
  display: Display,
  private val source: View,
  private val onFailure: Consumer<String>,
) : Presentation(
  context,
  display,
  android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
), AutoCloseable {

  private var output: FrameLayout? = null
  /**
   * Set only by attach; while it is null, updateGeometry does nothing.
   */
  private var mirror: SurfaceControl? = null
  private var closed = false
  /**
   * Counts retries of attach across animation frames; it is never reset.
   */
  private var surfaceWaitFrames = 0

  private val sourceLayout =
    View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      updateGeometry()
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)
    requireNotNull(window).apply {
      // Not focusable and not touchable, so touches and key input skip this window.
      addFlags(
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
          or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
      )
      clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      setBackgroundDrawableResource(android.R.color.transparent)
      attributes = attributes.apply { format = PixelFormat.TRANSLUCENT }
    }

    val root = FrameLayout(context).also {
      output = it
      it.setBackgroundColor(Color.TRANSPARENT)
    }
    setContentView(root)
    root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      updateGeometry()
    }
    source.addOnLayoutChangeListener(sourceLayout)
    // Posting delays attach until the root has been laid out, so its width check can pass.
    root.post {
      attach()
    }
  }

  private fun rootSurface(view: View): SurfaceControl? {
    return nativeRootSurface(view.rootSurfaceControl)
  }

  private fun attach() {
    val root = output ?: return
    if (closed || mirror != null || root.width == 0) {
      return
    }
    try {
      val appSurface = rootSurface(source)
      val virtualSurface = rootSurface(root)
      if (
        appSurface == null ||
        virtualSurface == null ||
        !appSurface.isValid ||
        !virtualSurface.isValid
      ) {
        // After 60 retries without valid surfaces it throws; the catch below turns that into an
        // onFailure message.
        if (++surfaceWaitFrames >= 60) {
          throw IllegalStateException("Window surfaces are not ready")
        }
        root.postOnAnimation { attach() }
        return
      }

      // SurfaceControl.mirrorSurface is a hidden API, so it is looked up by reflection.
      val mirrorSurface = (SurfaceControl::class.java
        .getDeclaredMethod("mirrorSurface", SurfaceControl::class.java)
        .apply { isAccessible = true }
        .invoke(null, appSurface) as? SurfaceControl)
        ?.takeIf { it.isValid }
        ?: throw IllegalStateException("Android rejected the app surface mirror")
      mirror = mirrorSurface
      // Layer -1 puts the mirror below the other children of the output surface.
      SurfaceControl.Transaction()
        .reparent(mirrorSurface, virtualSurface)
        .setLayer(mirrorSurface, -1)
        .setVisibility(mirrorSurface, true)
        .apply()
      updateGeometry()
    } catch (error: Exception) {
      Log.e(TAG, "cannot mirror app window", error)
      onFailure.accept(error.message ?: error.toString())
    }
  }

  fun updateGeometry() {
    val mirrorSurface = mirror ?: return
    val root = output ?: return
    if (closed || root.width == 0 || root.height == 0 || source.width == 0 || source.height == 0) {
      return
    }
    val location = IntArray(2)
    source.getLocationInWindow(location)
    // The crop is the source view's rectangle in its window, scaled to fill the output. For
    // example, a 1080x1920 view at (0,100) maps (0,100,1080,2020) onto a 1920x1080 output.
    SurfaceControl.Transaction().setGeometry(
      mirrorSurface,
      Rect(
        location[0],
        location[1],
        location[0] + source.width,
        location[1] + source.height,
      ),
      Rect(0, 0, root.width, root.height),
      0,
    ).apply()
  }

  override fun close() {
    if (closed) {
      return
    }
    closed = true
    source.removeOnLayoutChangeListener(sourceLayout)
    mirror?.let {
      // Detaching the mirror before release takes it off the output display.
      SurfaceControl.Transaction().reparent(it, null).apply()
      it.release()
    }
    mirror = null
    dismiss()
  }

  private external fun nativeRootSurface(attachedSurfaceControl: Any?): SurfaceControl?

  companion object {
    private const val TAG = "ArlinuxDisplayMirror"
  }
}
