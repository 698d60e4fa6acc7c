/*
 * Draws a thin handle bar centered in the rail and turns touches on it into actions through a
 * GestureDetector. A single tap toggles the keyboard through performClick, and a double tap
 * toggles apps. A long press starts voice until the finger lifts, and vertical drags feed scroll.
 * Only gestures whose down event lands inside buttonBounds are handled. cancelInteraction clears
 * the press state and ends voice when orientation changes or the view is hidden or detached.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.roundToInt

class DesktopControlRail(
    context: Context,
    private val toggleKeyboard: Runnable,
    private val toggleApps: Runnable,
    private val startVoice: Runnable,
    private val endVoice: Runnable,
    private val scroll: (Float) -> Unit
) : View(context) {
    private val density = resources.displayMetrics.density
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The rail is at least 48dp thick, or three touch slops if that is larger.
     */
    val railWidth = maxOf(slop * 3, (48f * density).roundToInt())
    private val barWidth = 4f * density
    private val barHeight = 72f * density
    private val hitMargin = 16f * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66ffffff.toInt() }
    private var touching = false
    private var holding = false
    var horizontal = false
        set(value) {
            if (field != value) {
                cancelInteraction()
                field = value
                invalidate()
            }
        }
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down makes the detector keep delivering tap, scroll and long-press
        // callbacks for the gesture.
        override fun onDown(event: MotionEvent) = true

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            performClick()
            return true
        }

        override fun onDoubleTap(event: MotionEvent): Boolean {
            toggleApps.run()
            return true
        }

        override fun onLongPress(event: MotionEvent) {
            // The long press arrives from a delayed callback. The touching check stops voice from
            // starting after the press has already been cleared.
            if (touching) {
                holding = true
                startVoice.run()
            }
        }

        override fun onScroll(start: MotionEvent?, event: MotionEvent, dx: Float, dy: Float): Boolean {
            // Drags scroll only in the vertical layout and not while voice is held. dy is the
            // previous y minus the current y, so -dy is how far the finger moved down.
            if (!horizontal && !holding) scroll(-dy)
            return true
        }
    })

    init {
        isClickable = true
        isHapticFeedbackEnabled = false
        contentDescription = context.getString(R.string.desktop_control_hint)
    }

    /**
     * The touch and highlight area spans the bar's long extent plus 16dp at each end, across the
     * rail's full thickness. For example, in the vertical layout with height 1000 at density 2,
     * the bar is 144px, its top is 428, and the area runs from 396 to 604.
     */
    fun buttonBounds(out: RectF) {
        if (horizontal) {
            val left = (width - barHeight) / 2f
            out.set(left - hitMargin, 0f, left + barHeight + hitMargin, height.toFloat())
        } else {
            val top = (height - barHeight) * .5f
            out.set(0f, top - hitMargin, width.toFloat(), top + barHeight + hitMargin)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The horizontal layout swaps the bar's dimensions so it lies across the rail.
        val barWidth = if (horizontal) this.barHeight else this.barWidth
        val barHeight = if (horizontal) this.barWidth else this.barHeight
        val left = (width - barWidth) * .5f
        val top = (height - barHeight) * .5f
        canvas.drawRoundRect(left, top, left + barWidth, top + barHeight, this.barWidth, this.barWidth, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val bounds = RectF().also(::buttonBounds)
            touching = bounds.contains(event.x, event.y)
        }
        // Touches that began outside the button are consumed but never reach the detector, so they
        // trigger nothing.
        if (!touching) return true
        gestures.onTouchEvent(event)
        // Lifting or cancelling ends the press, and ends voice if a long press had started it.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            touching = false
            if (holding) {
                holding = false
                endVoice.run()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        toggleKeyboard.run()
        return true
    }

    private fun cancelInteraction() {
        val now = SystemClock.uptimeMillis()
        // A synthetic cancel resets the detector's pending tap and long press, so no callback
        // fires for an interrupted gesture.
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        try {
            gestures.onTouchEvent(event)
        } finally {
            event.recycle()
        }
        touching = false
        if (holding) {
            holding = false
            endVoice.run()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) cancelInteraction()
    }

    override fun onDetachedFromWindow() {
        cancelInteraction()
        super.onDetachedFromWindow()
    }
}
