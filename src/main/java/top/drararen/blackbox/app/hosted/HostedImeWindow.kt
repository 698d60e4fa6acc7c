package top.drararen.blackbox.app.hosted

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Region
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.view.Display
import android.view.Surface
import android.view.SurfaceControl
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * The display a hosted input method draws on: a private virtual display rendering into the host's
 * Surface. root is a transparent full-size window under token; the keyboard's own windows are added
 * with that token and windowType, above root.
 */
class HostedImeWindow(
    context: Context,
    width: Int,
    height: Int,
    viewport: Configuration,
    surface: Surface,
) : HostedInputWindows {
    val windowType = WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION
    val token: IBinder = Binder()
    private var outputSurface: Surface? = surface
    private val output: VirtualDisplay = requireNotNull(
        context.getSystemService(DisplayManager::class.java).createVirtualDisplay(
            "Hosted IME", width, height, viewport.densityDpi, surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        ),
    )
    val display: Display = output.display
    private val windows = HostedDisplayWindows { display.displayId }
    private val manager = requireNotNull(
        context.createDisplayContext(display).getSystemService(WindowManager::class.java),
    )
    val root = FrameLayout(context.createDisplayContext(display))

    init {
        manager.addView(
            root,
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT,
            ).also { it.token = token },
        )
    }

    /** Only the keyboard uses this display, so every window on it counts; root comes first. */
    override fun views(): List<View> = windows.views()

    override fun bounds(view: View): RectF = windows.bounds(view)

    override fun touchRegion(view: View): Region = windows.touchRegion(view)

    fun resize(width: Int, height: Int, viewport: Configuration) {
        output.resize(width, height, viewport.densityDpi)
    }

    /** The display switches to the new surface before the old one is released; null detaches it. */
    fun setSurface(surface: Surface?) {
        output.surface = surface
        outputSurface?.takeIf { it !== surface }?.release()
        outputSurface = surface
    }

    /**
     * The keyboard windows for mirroring on the host: each one's surface (a copy the receiver may
     * release), its frame on the display and its surface insets.
     */
    fun surfaceTransport(): Bundle = Bundle().apply {
        val described = ArrayList<Bundle>()
        for (view in views()) {
            if (view === root || !view.isShown) continue
            val viewRoot = HostedPlatform.method(View::class.java, "getViewRootImpl").invoke(view) ?: continue
            val layer = HostedPlatform.method(viewRoot.javaClass, "getSurfaceControl").invoke(viewRoot) as? SurfaceControl
            if (layer == null || !layer.isValid) continue
            val frame = bounds(view)
            val insets = (view.layoutParams as? WindowManager.LayoutParams)?.surfaceInsets
            described += Bundle().apply {
                putParcelable(
                    "surface",
                    SurfaceControl::class.java.getDeclaredConstructor(SurfaceControl::class.java, String::class.java)
                        .apply { isAccessible = true }
                        .newInstance(layer, "Hosted IME"),
                )
                putInt("x", frame.left.toInt())
                putInt("y", frame.top.toInt())
                putInt("width", view.width)
                putInt("height", view.height)
                putInt("inset_left", insets?.left ?: 0)
                putInt("inset_top", insets?.top ?: 0)
                putInt("inset_right", insets?.right ?: 0)
                putInt("inset_bottom", insets?.bottom ?: 0)
            }
        }
        putParcelableArrayList("windows", described)
    }

    fun release() {
        if (root.isAttachedToWindow) manager.removeViewImmediate(root)
        output.release()
        outputSurface?.release()
        outputSurface = null
    }
}
