/*
 * Turns raw touches into touchpad mouse actions sent through Output. One-finger motion becomes
 * accelerated pointer moves and a tap a left click, while a long press followed by motion becomes
 * a left-button drag. A second finger switches the gesture to two-finger scrolling, or to a right
 * click if it stays within the slop. Each gesture runs beginTouch, then moveTouch or
 * moveMultiTouch, then endTouch, which resets the shared touch* and multi* state. The long-press
 * runnable is posted on the main looper and removed when the finger moves, a second finger lands
 * or the gesture ends.
 */
package io.nortevo.arlinux

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.hypot
import io.nortevo.arlinux.DesktopInputView.Companion.BTN_LEFT
import io.nortevo.arlinux.DesktopInputView.Companion.BTN_RIGHT

internal class DesktopTouchpad(
    context: Context,
    private val output: Output,
    private val haptic: (Int) -> Unit
) {
    interface Output {
        fun begin(): Boolean
        fun move(dx: Float, dy: Float, relative: Boolean)
        fun button(button: Int, pressed: Int, relative: Boolean)
        fun scroll(dx: Float, dy: Float)
    }

    /**
     * PointerSpeed's reading is treated as a percentage: a reading of 150 gives 1.5, which
     * multiplies every cursor move.
     */
    var movementScale: Float = PointerSpeed.read(context) / 100f

    private val main = Handler(Looper.getMainLooper())
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
    /**
     * Android id of the first finger, or INVALID_POINTER_ID between gestures; it doubles as the
     * flag that a gesture is active.
     */
    private var touchPointerId = INVALID_POINTER_ID
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchLastX = 0f
    private var touchLastY = 0f
    private var touchMoved = false
    private var touchDragging = false
    private var touchDragArmed = false
    private var touchClickCancelled = false
    /**
     * Holds output.begin()'s answer for the current gesture and is passed with every move and
     * button until endTouch clears it.
     */
    private var touchpadRelative = false
    /**
     * Second finger of a two-finger gesture; any third finger is not tracked at all.
     */
    private var secondaryPointerId = INVALID_POINTER_ID
    private var multiDownX = 0f
    private var multiDownY = 0f
    private var multiLastX = 0f
    private var multiLastY = 0f
    private var multiMoved = false
    /**
     * Set by endTouch so the finger still down after the other lifts cannot start a new click or
     * move.
     */
    private var touchpadGestureFinished = false

    fun motion(event: MotionEvent, excluded: Int = 0) {
        val action = event.actionMasked
        val index = event.actionIndex
        val pointer = event.getPointerId(index)
        val pointerBit = 1 shl pointer
        // Only a fresh first-finger down clears the flag, so the rest of a finished gesture stays
        // ignored.
        if (action == MotionEvent.ACTION_DOWN) touchpadGestureFinished = false
        if (touchpadGestureFinished) return

        when (action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger cancels any pending drag state immediately and turns
                // the gesture into a two-finger scroll.
                if (excluded and pointerBit == 0)
                    beginTouch(pointer, event.getX(index), event.getY(index))
            }
            MotionEvent.ACTION_MOVE -> {
                // Once a second finger exists, moveMultiTouch consumes every move, so the cursor
                // never moves during a two-finger gesture.
                if (moveMultiTouch(event)) return
                val active = event.findPointerIndex(touchPointerId)
                // -1 when no primary finger is tracked, e.g. when the first down was excluded.
                if (active < 0) return
                moveTouch(event.getX(active), event.getY(active))
            }
            // Either tracked finger lifting ends the whole gesture; untracked ids are dropped
            // inside endTouch.
            MotionEvent.ACTION_POINTER_UP -> endTouch(event.getPointerId(event.actionIndex), false)
            MotionEvent.ACTION_UP -> endTouch(event.getPointerId(event.actionIndex), false)
            MotionEvent.ACTION_CANCEL -> cancel()
        }
    }

    private fun beginTouch(androidPointerId: Int, x: Float, y: Float) {
        if (touchPointerId == INVALID_POINTER_ID) {
            touchPointerId = androidPointerId
            touchDownX = x; touchLastX = x
            touchDownY = y; touchLastY = y
            touchMoved = false; touchDragging = false; touchDragArmed = false
            touchClickCancelled = false
            touchpadRelative = output.begin()
            main.postDelayed(longPress, longPressTimeout.toLong())
        } else if (secondaryPointerId == INVALID_POINTER_ID) {
            secondaryPointerId = androidPointerId
            // The scroll origin is the midpoint of both fingers: primary at (100, 200) and second
            // at (300, 400) give (200, 300).
            multiDownX = (touchLastX + x) / 2f; multiLastX = multiDownX
            multiDownY = (touchLastY + y) / 2f; multiLastY = multiDownY
            // A primary finger already past the slop makes the gesture count as moved at once, so
            // lifting it gives no right click.
            multiMoved = touchMoved
            touchClickCancelled = true
            touchDragArmed = false
            main.removeCallbacks(longPress)
            // A drag in progress gets its left button released before scrolling starts.
            if (touchDragging) {
                dispatchTouchpadButton(BTN_LEFT, 0)
                touchDragging = false
            }
        }
    }

    private fun moveMultiTouch(event: MotionEvent): Boolean {
        if (secondaryPointerId == INVALID_POINTER_ID) return false
        val primary = event.findPointerIndex(touchPointerId)
        val secondary = event.findPointerIndex(secondaryPointerId)
        if (primary >= 0 && secondary >= 0) {
            val x = (event.getX(primary) + event.getX(secondary)) / 2f
            val y = (event.getY(primary) + event.getY(secondary)) / 2f
            // Until the midpoint leaves the slop circle no scroll is sent, so a slightly wobbling
            // two-finger tap still right-clicks.
            if (!multiMoved && hypot(x - multiDownX, y - multiDownY) > touchSlop) multiMoved = true
            if (multiMoved) output.scroll(x - multiLastX, y - multiLastY)
            multiLastX = x; multiLastY = y
            touchLastX = event.getX(primary); touchLastY = event.getY(primary)
        }
        // Returns true even when a finger is missing from this event, which keeps the one-finger
        // path blocked.
        return true
    }

    private fun moveTouch(x: Float, y: Float) {
        val dx = x - touchLastX
        val dy = y - touchLastY
        touchLastX = x
        touchLastY = y
        if (!touchMoved) {
            // Last position is already updated, so crossing the slop sends only the newest step:
            // with slop 8, down at (0,0) then (5,0) then (12,0), the first move sends nothing and
            // the second sends dx 7.
            if (hypot(x - touchDownX, y - touchDownY) <= touchSlop) return
            touchMoved = true
            main.removeCallbacks(longPress)
        }
        // A long press armed the drag, so the first movement past the slop presses the left
        // button.
        if (touchDragArmed) {
            dispatchTouchpadButton(BTN_LEFT, 1)
            touchDragging = true
            touchDragArmed = false
        }
        // Give ordinary motion a small acceleration curve.
        val gain = touchpadGain(dx, dy)
        // Deltas dx 9, dy 12 give speed 15 and gain 1.25 + 15/18 ≈ 2.08, so with scale 1 the move
        // is about (18.75, 25).
        output.move(dx * gain * movementScale, dy * gain * movementScale, touchpadRelative)
    }

    /**
     * Arms a drag only if the finger is still down, has not left the slop and no second finger has
     * landed.
     */
    private val longPress = Runnable {
        if (touchPointerId != INVALID_POINTER_ID && !touchMoved && !touchClickCancelled) {
            touchDragArmed = true
            haptic(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    private fun endTouch(androidPointerId: Int, cancelled: Boolean) {
        // Ignores lifts of fingers this gesture never tracked, such as a third or excluded one.
        if (androidPointerId != touchPointerId && androidPointerId != secondaryPointerId) return
        main.removeCallbacks(longPress)
        touchpadGestureFinished = true
        if (secondaryPointerId != INVALID_POINTER_ID) {
            // A right click needs an uncancelled two-finger gesture that never crossed the slop.
            if (!cancelled && !multiMoved) {
                // Use only the first finger being released as a completed
                // right-button activation.
                dispatchClick(BTN_RIGHT)
                haptic(HapticFeedbackConstants.KEYBOARD_TAP)
            }
        } else if (touchDragging) {
            dispatchTouchpadButton(BTN_LEFT, 0)
        } else if (!cancelled && !touchMoved && !touchClickCancelled) {
            dispatchClick(BTN_LEFT)
        }
        touchPointerId = INVALID_POINTER_ID
        secondaryPointerId = INVALID_POINTER_ID
        touchDragging = false; touchDragArmed = false; touchMoved = false
        touchClickCancelled = false; multiMoved = false
        touchpadRelative = false
    }

    fun cancel() {
        main.removeCallbacks(longPress)
        // Cancelling goes through endTouch with cancelled set, so it sends no clicks but still
        // releases a drag.
        if (touchPointerId != INVALID_POINTER_ID) endTouch(touchPointerId, true)
    }

    private fun dispatchClick(code: Int) {
        dispatchTouchpadButton(code, 1)
        dispatchTouchpadButton(code, 0)
    }

    private fun dispatchTouchpadButton(code: Int, value: Int) {
        output.button(code, value, touchpadRelative)
    }

    companion object {
        private const val INVALID_POINTER_ID = -1
        /**
         * Gain runs from 1.25 when still up to a 2.5 cap, reached at a per-event speed of 22.5
         * pixels.
         */
        private fun touchpadGain(dx: Float, dy: Float): Float {
            val speed = hypot(dx, dy)
            return 1.25f + minOf(1.25f, speed / 18f)
        }
    }
}
