/*
 * Keeps a popup window pinned over the screen bounds of an anchor view in the activity layout, so
 * the content draws and takes touches in its own window. Attaching, anchor layout changes and the
 * covered and interactive setters all call sync, which places and sizes the popup. A simulated
 * mouse pointer is kept in anchor-local coordinates: updateMouse moves it, mouseTouch turns
 * presses into touch events for the layer, and the layer draws it over its children.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow

/** Root view plus a popup window that follows its bounds and hosts the content for one desktop. */
class DesktopChromeWindow(
    activity: Activity,
    val content: View,
    measureContent: Boolean = false,
    windowType: Int = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
) : AutoCloseable {
    val anchor: FrameLayout =
        object : FrameLayout(activity) {
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                // Without measureContent the anchor measures from its own layout params. With it,
                // the anchor copies the content's measured size, so a wrap-sized content sets the
                // popup's size.
                if (!measureContent) {
                    super.onMeasure(widthSpec, heightSpec)
                    return
                }
                content.measure(widthSpec, heightSpec)
                setMeasuredDimension(content.measuredWidth, content.measuredHeight)
            }
        }.apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    private val layer =
        object : FrameLayout(activity) {
            override fun dispatchDraw(canvas: Canvas) {
                super.dispatchDraw(canvas)
                // The pointer is drawn after the children so it sits on top. Nothing is drawn
                // unless both a position and drawMouse are set.
                val x = mousePosition?.x ?: return
                val y = mousePosition?.y ?: return
                drawMouse?.invoke(canvas, x, y)
            }
        }.apply { addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
    private val popup =
        PopupWindow(layer, 1, 1, false).apply {
            windowLayoutType = windowType
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            isClippingEnabled = false
            setIsLaidOutInScreen(true)
            isTouchModal = false
        }
    private val decor: View = activity.window.decorView
    private var closed = false
    var drawMouse: ((Canvas, Float, Float) -> Unit)? = null
    /**
     * Holds the uptime of the current press, or 0 while no press is in progress. It is reused as
     * the down time of every event in one gesture.
     */
    private var mouseDownTime = 0L
    internal var mousePosition: PointF? = null
    var covered = false
        set(value) {
            field = value
            sync()
        }
    var interactive = true
        set(value) {
            field = value
            sync()
        }
    private val layout =
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            sync()
        }

    init {
        anchor.addOnLayoutChangeListener(layout)
    }

    fun attach(parent: FrameLayout, params: FrameLayout.LayoutParams) {
        (anchor.parent as? ViewGroup)?.removeView(anchor)
        parent.addView(anchor, params)
        // Posted so that sync runs after layout. sync returns early while the anchor's width or
        // height is 0.
        anchor.post(::sync)
    }

    fun sync() {
        if (closed || !anchor.isAttachedToWindow || anchor.width == 0 || anchor.height == 0) return
        val visible = anchor.isShown && content.visibility == View.VISIBLE && !covered
        if (!visible || !interactive) clearMouse()
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        layer.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        popup.isTouchable = visible && interactive
        // The popup is shown only once and then moved with update. When hidden it is not
        // dismissed: it is shrunk to 1x1 and made untouchable.
        if (!popup.isShowing) popup.showAtLocation(decor, Gravity.TOP or Gravity.LEFT, location[0], location[1])
        popup.update(location[0], location[1], if (visible) anchor.width else 1, if (visible) anchor.height else 1)
    }

    fun updateMouse(point: PointF?): Boolean {
        if (point == null || !popup.isShowing || !popup.isTouchable) {
            clearMouse()
            return false
        }
        // The point is taken in the parent's coordinates. For example, an anchor at left 100 and a
        // point at x 150 give x 50.
        val x = point.x - anchor.left
        val y = point.y - anchor.top
        val inside = x >= 0 && x < anchor.width && y >= 0 && y < anchor.height
        // During a press the position keeps following outside the bounds so a drag continues.
        // Otherwise, leaving the bounds drops the pointer.
        val next = if (inside || mouseDownTime != 0L) PointF(x, y) else null
        if (mousePosition != next) {
            mousePosition = next
            layer.invalidate()
            if (mouseDownTime != 0L) dispatchMouseTouch(MotionEvent.ACTION_MOVE, mouseDownTime)
        }
        return inside
    }

    fun mouseTouch(action: Int) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (mousePosition == null) return
            mouseDownTime = SystemClock.uptimeMillis()
        }
        // A release or cancel with no prior down is dropped. Any action other than down ends the
        // press.
        val startTime = mouseDownTime.takeIf { it != 0L } ?: return
        if (action != MotionEvent.ACTION_DOWN) mouseDownTime = 0L
        dispatchMouseTouch(action, startTime)
    }

    private fun dispatchMouseTouch(action: Int, startTime: Long) {
        val p = mousePosition ?: return
        val event = MotionEvent.obtain(startTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0)
        try {
            layer.dispatchTouchEvent(event)
        } finally {
            event.recycle()
        }
    }

    private fun clearMouse() {
        // Any press is cancelled before the position is cleared, because dispatching the cancel
        // needs the position.
        mouseTouch(MotionEvent.ACTION_CANCEL)
        if (mousePosition == null) return
        mousePosition = null
        layer.invalidate()
    }

    override fun close() {
        // Sends a cancel for any ongoing press while the content is still in the layer.
        clearMouse()
        closed = true
        anchor.removeOnLayoutChangeListener(layout)
        (anchor.parent as? ViewGroup)?.removeView(anchor)
        popup.dismiss()
        // Afterwards the content has no parent.
        layer.removeView(content)
    }
}
