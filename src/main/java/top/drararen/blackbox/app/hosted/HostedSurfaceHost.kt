/*
 * Rotates the SurfaceControl of an embedded SurfacePackage to match a host view and sends the
 * host's insets state, with the view's on-screen frame, to the package's remote interface. The
 * constructor resolves the reflective methods and objects once; dispatchInsets first applies a
 * rotation matrix in a SurfaceControl transaction, then delivers insets when a remote interface
 * exists.
 */
package top.drararen.blackbox.app.hosted

import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.view.Surface
import android.view.SurfaceControl
import android.view.SurfaceControlViewHost
import android.view.View
import java.lang.reflect.Method

class HostedSurfaceHost(view: View, surface: SurfaceControlViewHost.SurfacePackage) {
    private val setMatrix = HostedPlatform.method(SurfaceControl.Transaction::class.java, "setMatrix", SurfaceControl::class.java, Matrix::class.java, FloatArray::class.java)
    private val surfaceControl = HostedPlatform.method(SurfaceControlViewHost.SurfacePackage::class.java, "getSurfaceControl").invoke(surface) as SurfaceControl
    private val root = requireNotNull(HostedPlatform.method(View::class.java, "getViewRootImpl").invoke(view))
    private val controller = HostedPlatform.method(root.javaClass, "getInsetsController").invoke(root)
    private val deliver: Method?
    private val state = HostedPlatform.method(controller!!.javaClass, "getState")
    /**
     * Only fetched on SDK 33 and above; below that, deliver stays null and dispatchInsets returns
     * after the rotation step.
     */
    private val remote = if (Build.VERSION.SDK_INT >= 33) HostedPlatform.method(SurfaceControlViewHost.SurfacePackage::class.java, "getRemoteInterface").invoke(surface) else null
    /**
     * Remembering the last rotation lets a return to ROTATION_0 still apply an identity matrix
     * once.
     */
    private var lastRotation = Surface.ROTATION_0

    init {
        deliver = remote?.let {
            HostedPlatform.method(it.javaClass, "onInsetsChanged", Class.forName("android.view.InsetsState"), Rect::class.java)
        }
    }

    fun dispatchInsets(view: View, rotation: Int = Surface.ROTATION_0) {
        // Odd rotations swap the sides: a 1080x1920 view at ROTATION_90 reports a 1920x1080 frame.
        val width = if (rotation % 2 == 0) view.width else view.height
        val height = if (rotation % 2 == 0) view.height else view.width
        if (rotation != Surface.ROTATION_0 || lastRotation != Surface.ROTATION_0) {
            SurfaceControl.Transaction().use {
                val value = Matrix().apply {
                    // At 90 degrees, (x,y) maps to (-y,x); adding view.width moves it back into
                    // the view's box, and the other cases are shifted the same way.
                    setRotate(90f * rotation)
                    when (rotation) {
                        Surface.ROTATION_90 -> postTranslate(view.width.toFloat(), 0f)
                        Surface.ROTATION_180 -> postTranslate(view.width.toFloat(), view.height.toFloat())
                        Surface.ROTATION_270 -> postTranslate(0f, view.height.toFloat())
                    }
                }
                // The FloatArray(9) is an extra buffer that this overload of setMatrix takes.
                setMatrix.invoke(it, surfaceControl, value, FloatArray(9))
                it.apply()
            }
        }
        lastRotation = rotation
        val method = deliver ?: return
        val location = IntArray(2).also(view::getLocationOnScreen)
        method.invoke(remote, state.invoke(controller), Rect(location[0], location[1], location[0] + width, location[1] + height))
    }
}
