/*
 * Shows the desktop image and takes its input on a second display. It uses an
 * ExternalPresentation, or an application overlay dialog on a window context for that display when
 * the presentation can't be shown. prepare stacks a full-size SurfaceView, whose surface goes to
 * the renderer, under a rotatable EdgeBackLayout that holds an input view and the controls panel.
 * Touches go through a DesktopTouchStream and are scaled from the renderer's external viewport
 * into renderer pixels, while mouse-like events go to the DesktopInputView. updateOrientation,
 * updateControlsVisibility and cancelTouches check their lateinit views, so calling them before
 * show does nothing.
 */
package io.nortevo.arlinux

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout

import com.nortevo.arctrl.EdgeBackLayout
import com.nortevo.arctrl.ExternalPresentation

internal class DesktopOutput(
    private val activityContext: Context,
    val display: Display,
    private val renderer: DesktopRenderer,
    private val actions: DesktopControls.Actions,
    private val controlsVisible: () -> Boolean,
    private val back: () -> Unit,
    private val mouse: DesktopInputView,
    private val key: (KeyEvent) -> Boolean,
    private val motion: (MotionEvent) -> Boolean,
    private val focusChanged: () -> Unit,
    private val touch: (Int, Int, Float, Float) -> Unit
) {
    private var dialog: Dialog? = null
    /**
     * Last orientation seen, so updateOrientation lays out again only when it changes.
     */
    private var rotated = DesktopOrientation.rotated(activityContext)
    val window: Window? get() = dialog?.window
    /**
     * The first lambda accepts a touch only while content is visible and the point lies inside the
     * viewport. The second maps it into renderer pixels. Both read input lazily, and dispatch is
     * only called from input's own onTouchEvent.
     */
    private val touches = DesktopTouchStream(
        { x, y -> renderer.contentVisible && renderer.externalViewport(input.width, input.height).contains(x.toInt(), y.toInt()) },
        { id, action, x, y ->
            val rect = renderer.externalViewport(input.width, input.height)
            // For example, with viewport left 100 and width 800, a renderer width 1600 and x=500,
            // the result is (500-100)*1600/800 = 800, clamped to 0..1599. coerceAtLeast(1) avoids
            // dividing by zero for an empty viewport.
            touch(id, action, ((x - rect.left) * renderer.width / rect.width().coerceAtLeast(1)).coerceIn(0f, (renderer.width - 1).toFloat()),
                ((y - rect.top) * renderer.height / rect.height().coerceAtLeast(1)).coerceIn(0f, (renderer.height - 1).toFloat()))
        })
    private lateinit var root: EdgeBackLayout
    private lateinit var input: View
    private lateinit var controls: DesktopControls

    /**
     * The presentation is prepared before showIfAllowed is tried. Only the overlay path calls
     * allowOverlay, and both paths then log and hide the system bars.
     */
    fun show(allowOverlay: () -> Unit) {
        val presentation = object : ExternalPresentation(activityContext, display) {
            override fun onBackPressed() = back()
        }.also(::prepare)
        // Fall back to an application overlay window when the presentation can't be shown.
        dialog = if (presentation.showIfAllowed()) presentation else { allowOverlay()
            // From API 30 a window context of the overlay type lets the dialog's window be added
            // with TYPE_APPLICATION_OVERLAY on this display. Earlier versions use a display context.
            (if (Build.VERSION.SDK_INT >= 30) activityContext.createWindowContext(display, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
            else activityContext.createDisplayContext(display)).let { context ->
                object : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) { override fun onBackPressed() = back() }.also { overlay ->
                    requireNotNull(overlay.window).apply {
                        setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                        // fitInsetsTypes of 0 keeps the overlay from being inset by system bars.
                        if (Build.VERSION.SDK_INT >= 30) attributes = attributes.apply { fitInsetsTypes = 0 }
                    }
                    prepare(overlay)
                    overlay.show()
                }
            }
        } ; Log.i("ArlinuxDesktopOutput", "Attached display=${display.displayId} windowType=${window?.attributes?.type}"); hideSystemBars() }

    /**
     * Sets up window flags, the key and motion callback, and the whole view tree, ending with
     * setContentView. It must therefore run before the host is shown.
     */
    private fun prepare(host: Dialog) { val context = host.context
        host.setCancelable(false)
        requireNotNull(host.window).apply { addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= 30) setDecorFitsSystemWindows(false)
            attributes = attributes.apply { layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= 30) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Wraps the existing callback and delegates everything that isn't overridden.
            callback = object : Window.Callback by callback {
                // BACK is consumed on every action but fires back() only on an uncanceled
                // ACTION_UP, so one press acts once. Other keys go to the key lambda.
                override fun dispatchKeyEvent(event: KeyEvent) = if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) back(); true
                } else key(event)
                // Non-mouse generic events are offered to motion first and fall through to the
                // dialog if it declines. Mouse-like events always go to the dialog and so reach
                // the input view.
                override fun dispatchGenericMotionEvent(event: MotionEvent) = (!DesktopInputView.isMouseLike(event) && motion(event)) || host.dispatchGenericMotionEvent(event)
                // Regaining focus hides the bars again, since they may have been swiped into view.
                override fun onWindowFocusChanged(hasFocus: Boolean) { host.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemBars(); focusChanged() } } }
        val metrics = context.resources.displayMetrics
        val configuration = context.resources.configuration
        // Puts a floor under density so the shortest side is at most 720dp for the controls. For
        // example, a 1080 px short side gives at least 1080*160/720 = 240 dpi.
        val configContext = context.createConfigurationContext(Configuration(configuration).apply {
            densityDpi = densityDpi.coerceAtLeast((minOf(metrics.widthPixels, metrics.heightPixels) * 160f / 720f).toInt()) })
        controls = DesktopControls(configContext, actions)
        root = object : EdgeBackLayout(context, onlyEdge = ::controlEdge, back = back) {
            // Controls are laid out after the current pass, once root's new size decides the edge.
            override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); post { layoutControls() } } }
        val view = SurfaceView(context).apply { holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = Unit
            // The rotated flag tells the renderer whether root is turned 90 degrees.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
                renderer.setExternal(holder.surface, width, height, root.rotation != 0f)
            // On surfaceDestroyed, touches are cancelled and the renderer gets no surface.
            override fun surfaceDestroyed(holder: SurfaceHolder) { cancelTouches(); renderer.setExternal(null, 0, 0) } }) }
        // The view is focusable so it can take keys and pointer capture. Mouse-like events get a
        // null pointer icon and are forwarded in renderer coordinates.
        input = object : View(context) {
            init { isFocusable = true; isFocusableInTouchMode = true; defaultFocusHighlightEnabled = false }
            override fun onAttachedToWindow() { super.onAttachedToWindow(); mouse.attachExternalMouse(this) }
            override fun onCapturedPointerEvent(event: MotionEvent) = mouse.capturedMouse(event)
            override fun onPointerCaptureChange(captured: Boolean) { super.onPointerCaptureChange(captured); mouse.mouseCaptureChanged(this, captured) }
            override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int) =
                if (DesktopInputView.isMouseLike(event)) PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL)
                else super.onResolvePointerIcon(event, pointerIndex)
            override fun onGenericMotionEvent(event: MotionEvent) = if (DesktopInputView.isMouseLike(event)) forwardMouse(event) else super.onGenericMotionEvent(event)
            override fun onHoverEvent(event: MotionEvent) = if (DesktopInputView.isMouseLike(event)) forwardMouse(event) else super.onHoverEvent(event)
            override fun onTouchEvent(event: MotionEvent) = if (DesktopInputView.isMouseLike(event)) forwardMouse(event) else { touches.dispatch(event); true }
            // A size change moves the viewport mapping, so in-flight touches are dropped.
            override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = cancelTouches()
            override fun onDetachedFromWindow() { mouse.detachExternalMouse(this); cancelTouches(); super.onDetachedFromWindow() }
        }
        root.addView(input, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(controls.panel)
        container = object : FrameLayout(context) {
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                val width = MeasureSpec.getSize(widthSpec)
                val height = MeasureSpec.getSize(heightSpec)
                // root gets the size from DesktopOrientation, while the SurfaceView always fills
                // the container.
                DesktopOrientation.dimensions(context, Point(width, height)).also { root.measure(MeasureSpec.makeMeasureSpec(it.x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(it.y, MeasureSpec.EXACTLY)) }
                view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
                setMeasuredDimension(width, height)
            }

            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                val scaledWidth = root.measuredWidth
                val scaledHeight = root.measuredHeight
                val offsetX = (width - scaledWidth) / 2; val offsetY = (height - scaledHeight) / 2
                root.pivotX = scaledWidth / 2f; root.pivotY = scaledHeight / 2f
                // root turns 90 degrees about its centre when its aspect disagrees with the
                // container's. For example, with a 1920x1080 container and a 1080x1920 root, the
                // offsets are 420 and -420, and the rotation makes root cover the screen.
                root.rotation = if ((width < height) != (scaledWidth < scaledHeight)) 90f else 0f
                root.layout(offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY)
                view.layout(0, 0, width, height)
                // A rotation change alone doesn't trigger surfaceChanged, so the surface and flag
                // are pushed again here.
                if (view.holder.surface.isValid) renderer.setExternal(view.holder.surface, view.width, view.height, root.rotation != 0f)
            }
        }.also { row -> row.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            row.addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        host.setContentView(container) }

    /**
     * This uses the same mapping as the touch stream but without clamping, so mouse coordinates
     * may fall outside the renderer.
     */
    private fun forwardMouse(event: MotionEvent): Boolean { val rect = renderer.externalViewport(input.width, input.height)
        return mouse.externalMouse(event, (event.x - rect.left) * renderer.width / rect.width().coerceAtLeast(1), (event.y - rect.top) * renderer.height / rect.height().coerceAtLeast(1)) }
    /**
     * From API 30 this uses the insets controller with swipe-to-show transient bars. Earlier
     * versions use the legacy immersive-sticky flags.
     */
    private fun hideSystemBars() { if (Build.VERSION.SDK_INT >= 30) window?.insetsController?.apply {
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsets.Type.systemBars()) } else window?.decorView?.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY }

    fun updateOrientation() { val next = DesktopOrientation.rotated(activityContext)
        // A touch started in the old orientation would map wrongly, so touches are cancelled
        // before the relayout.
        if (next == rotated) return; rotated = next; cancelTouches()
        if (::container.isInitialized) container.requestLayout() }
    private lateinit var container: FrameLayout
    /**
     * Resets both the touch stream and root's edge-back gesture.
     */
    fun cancelTouches() { touches.cancel(); if (::root.isInitialized) root.cancelGesture() }
    fun updateControlsVisibility() {
        if (!::root.isInitialized) return
        val visible = if (controlsVisible()) View.VISIBLE else View.GONE
        // Acts only when visibility actually changes. It cancels in-flight touches and any pending
        // edge gesture, then layoutControls applies the new visibility.
        if (controls.panel.visibility != visible) { touches.cancel(); root.cancelPendingGesture(); layoutControls() }
    }
    /**
     * In portrait the rail sits at the bottom, otherwise at the right.
     */
    private fun controlEdge() = if (root.width < root.height) EdgeBackLayout.Edge.BOTTOM else EdgeBackLayout.Edge.RIGHT
    private fun layoutControls() { val horizontal = controlEdge() == EdgeBackLayout.Edge.BOTTOM
        controls.layout(horizontal); controls.panel.visibility = if (controlsVisible()) View.VISIBLE else View.GONE; val size = controls.rail.railWidth
        controls.panel.layoutParams = if (horizontal) FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM)
        else FrameLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT)
        // Excludes 32dp strips on all four edges from system gestures. For example, density 2.75
        // gives 88 px strips.
        if (Build.VERSION.SDK_INT >= 29) { val zone = (32 * root.resources.displayMetrics.density).toInt()
            root.systemGestureExclusionRects = listOf(Rect(0,0,zone,root.height), Rect(root.width-zone,0,root.width,root.height),
                Rect(0,0,root.width,zone), Rect(0,root.height-zone,root.width,root.height)) } }
    /**
     * Touches are cancelled before dismissing. Clearing dialog makes window null afterwards.
     */
    fun dismiss() { cancelTouches(); dialog?.dismiss(); dialog = null }
}
