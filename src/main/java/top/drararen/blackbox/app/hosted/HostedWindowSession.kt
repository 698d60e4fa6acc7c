package top.drararen.blackbox.app.hosted

import android.graphics.Rect
import android.graphics.Region
import android.os.IBinder
import android.os.IInterface
import android.view.Gravity
import android.view.SurfaceControl
import android.view.SurfaceControlViewHost
import android.view.View
import android.view.WindowManager
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Places itself between the windows of one SurfaceControlViewHost and its windowless window manager:
 * the host's root and every child window (popups, dialogs) talk to the window manager through the
 * root's session. It reports touchable insets and window frames, lays child windows out by their
 * gravity inside bounds (sub-windows inside their parent window), and tells changed() whenever a
 * window is added, laid out, given insets or removed.
 */
internal object HostedWindowSession {
    fun install(
        host: SurfaceControlViewHost,
        views: () -> List<View>,
        bounds: () -> Rect,
        changed: () -> Unit,
        touchInsets: (IBinder, Int, Rect, Rect, Region) -> Unit,
        frames: (IBinder, Rect?) -> Unit,
        compatibilityHost: (() -> Unit)? = null,
        inputFocusOwner: Boolean = false,
    ): HostedWindowFocus {
        val windowless = HostedPlatform.method(SurfaceControlViewHost::class.java, "getWindowlessWM").invoke(host)!!
        val focus = HostedWindowFocus(windowless)
        val viewRoot = requireNotNull(HostedPlatform.field(SurfaceControlViewHost::class.java, "mViewRoot").get(host))
        val sessionField = HostedPlatform.field(viewRoot.javaClass, "mWindowSession")
        val session = requireNotNull(sessionField.get(viewRoot))
        val sessionClass = Class.forName("android.view.IWindowSession")
        val windowClass = Class.forName("android.view.IWindow")
        // Layout calls may omit unchanged attributes, so the last ones seen are kept per window.
        val attributes = HashMap<IBinder, WindowManager.LayoutParams>()
        val proxy = Proxy.newProxyInstance(sessionClass.classLoader, arrayOf(sessionClass)) { _, method, arguments ->
            val values = arguments ?: emptyArray()
            val window = (values.firstOrNull(windowClass::isInstance) as? IInterface)?.asBinder()
            val index = values.indexOfFirst { it is WindowManager.LayoutParams }
            val given = values.getOrNull(index) as? WindowManager.LayoutParams
            // When the host owns input focus, no window gets an input channel of its own: input and
            // focus reach the windows only through HostedInput.
            if (inputFocusOwner && given != null) HostedLayerCapture.configureRootInput(given)
            if (window != null && given != null) attributes[window] = WindowManager.LayoutParams().apply { copyFrom(given) }
            val result = try {
                method.invoke(session, *values)
            } catch (failure: InvocationTargetException) {
                throw failure.targetException
            }
            when (method.name) {
                "addToDisplay", "addToDisplayAsUser", "addToDisplayWithoutInputChannel" -> {
                    compatibilityHost?.invoke()
                    changed()
                }
                "relayout", "relayoutAsync", "relayoutLegacy" -> {
                    val params = window?.let(attributes::get)
                    if (window != null && params != null && index >= 0) {
                        val frame = layout(windowless, window, params, values[index + 1] as Int, values[index + 2] as Int, views, bounds)
                        frames(window, frame)
                    }
                    changed()
                }
                "setInsets" -> {
                    touchInsets(window!!, values[1] as Int, values[2] as Rect, values[3] as Rect, values[4] as Region)
                    changed()
                }
                "remove" -> {
                    // Older levels pass the IWindow, newer ones its binder.
                    val removed = window ?: values.firstOrNull { it is IBinder } as? IBinder
                    if (removed != null) {
                        attributes.remove(removed)
                        frames(removed, null)
                        focus.removed(removed)
                    }
                    changed()
                }
            }
            result
        }
        sessionField.set(viewRoot, proxy)
        return focus
    }

    /**
     * Gravity, x and y place the window inside bounds, or inside its parent window's frame for a
     * sub-window; its surface is moved there. For example, a 200x100 window with gravity BOTTOM|END
     * in bounds of 1000x800 lands at (800, 700).
     */
    private fun layout(
        windowless: Any,
        window: IBinder,
        params: WindowManager.LayoutParams,
        width: Int,
        height: Int,
        views: () -> List<View>,
        bounds: () -> Rect,
    ): Rect {
        val container = views().takeIf {
            params.type in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW
        }?.firstOrNull { it.windowToken === params.token }?.let { parent ->
            val location = IntArray(2).also(parent::getLocationOnScreen)
            Rect(location[0], location[1], location[0] + parent.width, location[1] + parent.height)
        } ?: bounds()
        val frame = Rect()
        Gravity.apply(
            if (params.gravity == 0) Gravity.TOP or Gravity.START else params.gravity,
            width, height, container, params.x, params.y, frame, View.LAYOUT_DIRECTION_LTR,
        )
        @Suppress("UNCHECKED_CAST")
        val state = (HostedPlatform.field(windowless.javaClass, "mStateForWindow").get(windowless) as Map<Any?, Any?>)[window]
        val leash = state?.let { HostedPlatform.field(it.javaClass, "mLeash").get(it) as? SurfaceControl }
        if (leash != null && leash.isValid) {
            SurfaceControl.Transaction().use { it.setPosition(leash, frame.left.toFloat(), frame.top.toFloat()).apply() }
        }
        return frame
    }
}
