/*
 * Simulates IME insets on a hosted window's root so its layout reacts to a keyboard shown by the
 * host. It copies the insets controller's current state, sizes the IME source to a share of the
 * controller frame, pushes the copy through onStateChanged, then marks the controller's current
 * IME source visible and notifies it. Any reflection failure is logged and ignored.
 */
package top.drararen.blackbox.app.hosted

import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets

object HostedKeyboardInsets {
    /**
     * Does nothing below API 30, on a detached window or when height is not positive, which also
     * avoids dividing by zero.
     */
    fun update(window: View, pixels: Int, height: Int) {
        if (Build.VERSION.SDK_INT < 30 || !window.isAttachedToWindow || height <= 0) return
        try {
            val root = HostedPlatform.method(View::class.java, "getViewRootImpl")
                .invoke(window) ?: return
            val controller = HostedPlatform.method(root.javaClass, "getInsetsController")
                .invoke(root)
            val insetsClass = Class.forName("android.view.InsetsState")
            val insets = insetsClass.getConstructor(
                insetsClass,
                Boolean::class.javaPrimitiveType
            ).newInstance(HostedPlatform.method(controller.javaClass, "getState").invoke(controller), true)
            val sourceClass = Class.forName("android.view.InsetsSource")
            // Newer platforms expose the IME id as InsetsSource.ID_IME, older ones as
            // InsetsState.ITYPE_IME.
            val imeType = try {
                sourceClass.getField("ID_IME").getInt(null)
            } catch (e: NoSuchFieldException) {
                insetsClass.getField("ITYPE_IME").getInt(null)
            }
            // getOrCreateSource takes the id and a type mask; the fallback getSource takes only
            // the id.
            val sourceMethod = insetsClass.methods
                .firstOrNull { it.name == "getOrCreateSource" }
                ?: insetsClass.getMethod("getSource", Int::class.javaPrimitiveType)
            val source = if (sourceMethod.parameterCount == 2) sourceMethod.invoke(insets, imeType, WindowInsets.Type.ime())
            else sourceMethod.invoke(insets, imeType)
            val frame = HostedPlatform.field(controller.javaClass, "mFrame").get(controller) as Rect
            // pixels is clamped to [0, height] and scaled onto the frame; example: frame height
            // 2000, pixels 300, height 1200 gives 500, so the IME frame covers the bottom 500 px;
            // Long keeps the product from overflowing.
            val insetHeight = (frame.height().toLong() *
                pixels.coerceIn(0, height) /
                height).toInt()
            val visibleFrame = Rect(frame).also {
                it.top = it.bottom - insetHeight
            }
            HostedPlatform.method(sourceClass, "setFrame", Rect::class.java).invoke(source, visibleFrame)
            // Zero inset height marks the IME hidden.
            HostedPlatform.method(sourceClass, "setVisible", Boolean::class.javaPrimitiveType!!).invoke(source, insetHeight > 0)
            HostedPlatform.method(controller.javaClass, "onStateChanged", insetsClass).invoke(controller, insets)
            // The state is fetched again after onStateChanged, and its IME source is also marked
            // before visibility listeners are notified.
            val state = HostedPlatform.method(controller.javaClass, "getState")
                .invoke(controller)
            val activeSource = if (sourceMethod.parameterCount == 2) sourceMethod.invoke(state, imeType, WindowInsets.Type.ime())
            else sourceMethod.invoke(state, imeType)
            HostedPlatform.method(sourceClass, "setVisible", Boolean::class.javaPrimitiveType!!)
                .invoke(activeSource, insetHeight > 0)
            HostedPlatform.method(controller.javaClass, "notifyVisibilityChanged").invoke(controller)
        } catch (e: Exception) {
            Log.w("ArctrlHosted", "Cannot deliver private keyboard insets", e)
        }
    }
}
