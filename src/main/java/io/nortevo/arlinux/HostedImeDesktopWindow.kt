/*
 * Shows the output of an existing HostedSurfaceView in its own desktop window, using a portrait
 * buffer the size of the full display. The window's Content always renders the whole buffer.
 * Pointer events arrive in window pixels and are scaled into the buffer region last set by update.
 * The closed flag is shared by close(), update, setVisible and the window's close callback.
 * Because close() sets the flag before closing the window, onClosed is skipped if that callback
 * runs afterwards.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.Surface
import android.view.View

import java.io.File

import top.drararen.blackbox.app.hosted.HostedSurfaceView

/**
 * Presents the surface of a hosted input-method app as a separate desktop
 * window that reuses the existing [HostedSurfaceView] source.
 */
internal class HostedImeDesktopWindow(
    private val activity: Activity,
    private val source: HostedSurfaceView,
    private val onClosed: () -> Unit,
) : AutoCloseable {
    private val metrics =
        DisplayMetrics().also {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(it)
        }
    /**
     * A 2400x1080 landscape display still gives Point(1080, 2400).
     */
    private val size =
        // Portrait buffer covering the full display.
        Point(
            minOf(metrics.widthPixels, metrics.heightPixels),
            maxOf(metrics.widthPixels, metrics.heightPixels),
        )
    private val configuration =
        Configuration(activity.resources.configuration).also {
            it.orientation = Configuration.ORIENTATION_PORTRAIT
            // For example, 1080 px at density 2.625 gives 411 dp; the fraction is truncated.
            it.screenWidthDp = (size.x / metrics.density).toInt()
            it.screenHeightDp = (size.y / metrics.density).toInt()
            // In portrait the width is the shorter side, so it is also the smallest width.
            it.smallestScreenWidthDp = it.screenWidthDp
        }
    /**
     * Until update is called, touches map onto the whole buffer.
     */
    private var bounds = RectF(0f, 0f, size.x.toFloat(), size.y.toFloat())
    /**
     * These are the starting divisors for forwardMotion; windowSizeChanged replaces them.
     */
    private var windowWidth = 720
    private var windowHeight = 480
    private var visible = true
    private var closed = false
    private val content =
        object : AndroidViewWindow.Content {
            override fun view(): View = source

            // Ignores the requested window size and returns a copy, so callers cannot change size.
            override fun bufferSize(
                windowWidth: Int,
                windowHeight: Int,
            ): Point = Point(size)

            override fun setOutputSurface(
                surface: Surface?,
                bufferWidth: Int,
                bufferHeight: Int,
            ) {
                // The buffer size passed in is ignored; the source always renders the full
                // portrait buffer with the forced configuration.
                source.setOutputSurface(surface, size.x, size.y, configuration)
            }

            override fun forwardMotion(event: MotionEvent): Boolean {
                val translated = MotionEvent.obtain(event)
                try {
                    translated.transform(
                        Matrix().apply {
                            // With bounds (0,1600)-(1080,2400) and a 720x480 window, point
                            // (360,240) scales by 1.5 and about 1.667 to (540,400), then shifts to
                            // (540,2000).
                            setScale(bounds.width() / windowWidth, bounds.height() / windowHeight)
                            postTranslate(bounds.left, bounds.top)
                        },
                    )
                    source.sendMotionEvent(translated)
                } finally {
                    // Done in finally so the copy is released even if sending throws.
                    translated.recycle()
                }
                return true
            }

            override fun windowSizeChanged(width: Int, height: Int) {
                windowWidth = width
                windowHeight = height
            }

            override fun destroy() {
                // Detach the output surface from the source.
                source.setOutputSurface(null, size.x, size.y, configuration)
            }
        }

    private val window =
        AndroidViewWindow(
            activity,
            File(activity.filesDir, "runtime/wayland-0").path,
            activity.getString(R.string.desktop_input_method_title),
            "io.nortevo.arlinux.input-method",
            { content },
            {
                if (!closed) {
                    closed = true
                    onClosed()
                }
            },
            initialWidth = windowWidth,
            initialHeight = windowHeight,
        )

    fun update(region: RectF) {
        // An empty region leaves the previous bounds and source rectangle as they were.
        if (region.isEmpty || closed) return
        bounds = RectF(region)
        // Rounds outward: left and top are truncated, right and bottom are raised. For example,
        // 10.7 becomes 10 and 20.2 becomes 21, so the integer rectangle covers the float region.
        window.setSourceBounds(
            Rect(
                region.left.toInt(),
                region.top.toInt(),
                kotlin.math.ceil(region.right).toInt(),
                kotlin.math.ceil(region.bottom).toInt(),
            ),
        )
    }

    fun setVisible(value: Boolean) {
        // Repeated calls with the same value do not call setMinimized again.
        if (closed || visible == value) return
        visible = value
        window.setMinimized(!value)
    }

    override fun close() {
        // Idempotent; only the first call closes the window.
        if (!closed) {
            closed = true
            window.close()
        }
    }
}
