/*
 * Turns multitouch input into gamepad state for an on-screen controller and draws that controller
 * on a Canvas. layout builds the controls from the view size. route maps each pointer to a control
 * index held in contacts, then recomputes every control's pressed flag and deflection on each
 * event. sendState folds those into a button bitmask and an eight-slot axis array for the
 * Listener. draw reads the same Control state that route writes, and the invalidate Runnable is
 * run after each change to request a redraw. layout must run before route, because contacts store
 * indexes into the controls list.
 */
package io.nortevo.arlinux

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.SparseIntArray
import android.view.MotionEvent
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class GamepadOverlay(
    private val listener: Listener,
    private val invalidate: Runnable,
) {
    /**
     * Receives the whole pad state after every change: bit n of buttons is set for a held control
     * with id n. axes is the overlay's own array, refilled on each call, so a receiver that keeps
     * it must copy it.
     */
    fun interface Listener {
        fun state(buttons: Int, axes: IntArray)
    }

    private enum class Shape { CIRCLE, CROSS, DIAMOND, TRIGGER }

    /**
     * One on-screen control: bounds is the w×h box centred on the given point and outline is the
     * drawn shape. x and y hold the finger's deflection from centre in half-size units, clamped to
     * the unit circle, and route sets them only for ids 20 to 22.
     */
    private class Control(
        val id: Int,
        val label: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        shape: Shape,
    ) {
        var pressed = false
        var x = 0f
        var y = 0f
        val bounds: RectF = RectF(x - w / 2f, y - h / 2f, x + w / 2f, y + h / 2f)
        val outline: Path = Path().apply {
            when (shape) {
                Shape.CIRCLE -> addOval(bounds, Path.Direction.CW)
                Shape.CROSS -> {
                    val arm = w * 0.18f
                    addRoundRect(x - arm, bounds.top, x + arm, bounds.bottom, arm, arm, Path.Direction.CW)
                    val horizontal = Path().apply {
                        addRoundRect(bounds.left, y - arm, bounds.right, y + arm, arm, arm, Path.Direction.CW)
                    }
                    op(horizontal, Path.Op.UNION)
                }
                Shape.DIAMOND -> {
                    val radius = w * 0.2f
                    addRoundRect(bounds, radius, radius, Path.Direction.CW)
                    // Rotating the rounded square by 45° about its centre makes the outline reach
                    // past bounds, which is why the box test uses hitBounds.
                    transform(Matrix().apply { setRotate(45f, x, y) })
                }
                Shape.TRIGGER -> {
                    // Draws a parallelogram: the top edge starts 0.28 of the height in from the
                    // left and the bottom edge stops the same distance short of the right.
                    val skew = h * 0.28f
                    moveTo(bounds.left + skew, bounds.top)
                    lineTo(bounds.right, bounds.top)
                    lineTo(bounds.right - skew, bounds.bottom)
                    lineTo(bounds.left, bounds.bottom)
                    close()
                }
            }
        }
        val idleFill = LinearGradient(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            0x507b8086.toInt(),
            0x50303740.toInt(),
            Shader.TileMode.CLAMP,
        )
        val pressedFill = LinearGradient(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            0x80b0c0c8.toInt(),
            0x606a7a88.toInt(),
            Shader.TileMode.CLAMP,
        )
        /**
         * This is the exact box of the drawn outline; for the rotated diamond it is larger than
         * bounds.
         */
        private val hitBounds = RectF().also { outline.computeBounds(it, true) }
        private val circularHit = shape == Shape.CIRCLE || shape == Shape.CROSS

        /**
         * First tests the outline's box widened by margin, then, for circles and the cross only,
         * an ellipse of bounds widened by margin. For example, a 100-wide circle with margin 0
         * accepts a point 40 right and 30 below its centre, since 0.8² + 0.6² = 1.
         */
        fun contains(x: Float, y: Float, margin: Float = 0f): Boolean {
            if (x < hitBounds.left - margin || x > hitBounds.right + margin) return false
            if (y < hitBounds.top - margin || y > hitBounds.bottom + margin) return false
            if (!circularHit) return true
            val halfWidth = bounds.width() / 2f + margin
            val halfHeight = bounds.height() / 2f + margin
            val dx = (x - bounds.centerX()) / halfWidth
            val dy = (y - bounds.centerY()) / halfHeight
            return dx * dx + dy * dy <= 1f
        }
    }

    /**
     * route treats the whole range 20..22 as analog, so these ids stay clear of the button ids 0
     * to 12.
     */
    companion object {
        private const val DPAD = 22
        private const val LEFT_STICK = 20
        private const val RIGHT_STICK = 21
    }

    private val controls = ArrayList<Control>()
    /**
     * Maps a pointer id to an index in controls, or to -1 for a pointer that holds nothing.
     */
    private val contacts = SparseIntArray()
    /**
     * Slots 0/1 are the left stick, 3/4 the right stick, 2 and 5 the triggers, and 6/7 the D-pad
     * hat.
     */
    private val axes = IntArray(8)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * Layout scale in pixels; all sizes and most offsets are fractions of it.
     */
    private var unit = 0f
    private var hitMargin = 0f

    /**
     * reset runs first because the stored contacts hold list indexes that the rebuild invalidates.
     */
    fun layout(width: Int, height: Int) {
        reset()
        controls.clear()
        val w = width.toFloat()
        val h = height.toFloat()
        // The scale is bound by height unless the view is narrower than 1.85:1. For example,
        // 2340×1080 gives w/1.85 ≈ 1264.9, so unit is 1080, hitMargin ≈ 15.1 px and side ≈ 43.2
        // px.
        unit = min(h, w / 1.85f)
        // A zero or negative size leaves the overlay with no controls.
        if (unit <= 0f) return
        hitMargin = unit * 0.014f
        val side = unit * 0.04f
        add(DPAD, "", side + unit * 0.26f, h - unit * 0.25f, unit * 0.34f, unit * 0.34f, Shape.CROSS)
        add(LEFT_STICK, "L", side + unit * 0.115f, unit * 0.28f, unit * 0.19f, unit * 0.19f)
        add(RIGHT_STICK, "R", w - side - unit * 0.115f, unit * 0.28f, unit * 0.19f, unit * 0.19f)
        // Face buttons form a diamond with centres 0.122 unit from faceX/faceY. Neighbours are
        // 0.122·√2 ≈ 0.173 apart, which is more than the 0.118 diameter, so they do not overlap.
        val faceX = w - side - unit * 0.33f
        val faceY = h - unit * 0.32f
        val gap = unit * 0.122f
        val face = unit * 0.118f
        add(0, "A", faceX, faceY + gap, face, face)
        add(1, "B", faceX + gap, faceY, face, face)
        add(2, "X", faceX - gap, faceY, face, face)
        add(3, "Y", faceX, faceY - gap, face, face)
        add(11, "LT", faceX - unit * 0.21f, faceY + unit * 0.22f, unit * 0.17f, unit * 0.085f, Shape.TRIGGER)
        add(12, "RT", faceX + unit * 0.21f, faceY + unit * 0.22f, unit * 0.17f, unit * 0.085f, Shape.TRIGGER)
        add(4, "LB", side + unit * 0.115f, unit * 0.48f, unit * 0.095f, unit * 0.095f, Shape.DIAMOND)
        add(5, "RB", w - side - unit * 0.115f, unit * 0.48f, unit * 0.095f, unit * 0.095f, Shape.DIAMOND)
        // Small buttons sit in a row centred on the bottom middle, 0.09 unit apart.
        val controlY = h - unit * 0.055f
        val small = unit * 0.055f
        add(6, "\u2212", w * 0.5f - unit * 0.18f, controlY, small, small)
        add(9, "L3", w * 0.5f - unit * 0.09f, controlY, small, small)
        add(8, "\u25ce", w * 0.5f, controlY, small, small)
        add(10, "R3", w * 0.5f + unit * 0.09f, controlY, small, small)
        add(7, "+", w * 0.5f + unit * 0.18f, controlY, small, small)
    }

    private fun add(
        id: Int,
        label: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        shape: Shape = Shape.CIRCLE,
    ) {
        controls.add(Control(id, label, x, y, w, h, shape))
    }

    /**
     * Clears all contacts and control state, then reports an idle pad (no buttons, zero axes) to
     * the listener.
     */
    fun reset() {
        contacts.clear()
        axes.fill(0)
        for (control in controls) {
            control.pressed = false
            control.x = 0f
            control.y = 0f
        }
        listener.state(0, axes)
        invalidate.run()
    }

    /**
     * Each event rebuilds state from scratch: every control is cleared, then each remaining
     * contact presses its control again from its current position.
     */
    fun route(event: MotionEvent) {
        val action = event.actionMasked
        val index = event.actionIndex
        val pointerId = event.getPointerId(index)
        // ACTION_DOWN starts a new gesture, so any contacts still stored are dropped first.
        if (action == MotionEvent.ACTION_DOWN) reset()
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            val assigned = hit(event.getX(index), event.getY(index))
            // A control already held by another finger is not assigned twice.
            var duplicate = false
            for (i in 0 until contacts.size()) if (contacts.valueAt(i) == assigned) duplicate = true
            // -1 marks a finger that landed on nothing or on a held control; it is stored so the
            // finger is tracked but skipped.
            contacts.put(pointerId, if (duplicate) -1 else assigned)
        }
        for (control in controls) {
            control.pressed = false
            control.x = 0f
            control.y = 0f
        }
        for (slot in 0 until contacts.size()) {
            val id = contacts.keyAt(slot)
            var control = contacts.valueAt(slot)
            val pointerIndex = event.findPointerIndex(id)
            // Skips pointers absent from this event, fingers with no control, every contact on
            // CANCEL, and the finger being lifted, so its control reads as released in the state
            // sent below.
            if (pointerIndex < 0 || control < 0 || action == MotionEvent.ACTION_CANCEL ||
                ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && id == pointerId)) {
                continue
            }
            val x = event.getX(pointerIndex)
            val y = event.getY(pointerIndex)
            val currentId = controls[control].id
            // A finger may slide from one face button to another free one.
            if (currentId in 0..3) {
                val underFinger = hit(x, y)
                if (underFinger >= 0 && controls[underFinger].id in 0..3) {
                    var occupiedByAnotherFinger = false
                    for (other in 0 until contacts.size()) {
                        if (other != slot && contacts.valueAt(other) == underFinger) occupiedByAnotherFinger = true
                    }
                    if (!occupiedByAnotherFinger) {
                        control = underFinger
                        contacts.setValueAt(slot, control)
                    }
                }
            }
            val current = controls[control]
            // Sticks and the D-pad stay pressed wherever the finger goes. Buttons count as pressed
            // only while the finger is within the margin, so sliding off releases them and sliding
            // back presses them again.
            current.pressed = (current.id in LEFT_STICK..LEFT_STICK + 2) || current.contains(x, y, hitMargin)
            if (current.id in LEFT_STICK..LEFT_STICK + 2) {
                // Deflection is measured in half-size units and clamped to the unit circle: a
                // finger 1.5 half-widths right of centre gives dx 1.5 and magnitude 1.5, so dx
                // becomes 1.
                var dx = (x - current.bounds.centerX()) / (current.bounds.width() / 2f)
                var dy = (y - current.bounds.centerY()) / (current.bounds.height() / 2f)
                val magnitude = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                if (magnitude > 1f) {
                    dx /= magnitude
                    dy /= magnitude
                }
                current.x = dx
                current.y = dy
            }
        }
        sendState()
        when (action) {
            // Contacts are removed only after the loop and sendState, so slot indexes stay stable
            // while iterating.
            MotionEvent.ACTION_UP -> contacts.delete(pointerId)
            MotionEvent.ACTION_CANCEL -> contacts.clear()
            MotionEvent.ACTION_POINTER_UP -> contacts.delete(pointerId)
        }
        invalidate.run()
    }

    /**
     * Returns the index of the containing control whose centre is nearest, or -1 if none contains
     * the point; this settles overlaps created by hitMargin.
     */
    private fun hit(x: Float, y: Float): Int {
        var best = -1
        var distance = Float.MAX_VALUE
        for (i in controls.indices) {
            val control = controls[i]
            if (!control.contains(x, y, hitMargin)) continue
            val current = hypot((x - control.bounds.centerX()).toDouble(), (y - control.bounds.centerY()).toDouble()).toFloat()
            if (current < distance) {
                best = i
                distance = current
            }
        }
        return best
    }

    /**
     * Triggers are all-or-nothing at Short.MAX_VALUE, and ids 0 to 10 set bit id, so holding A and
     * B gives buttons 3.
     */
    private fun sendState() {
        axes.fill(0)
        var buttons = 0
        for (control in controls) {
            if (!control.pressed) continue
            when (control.id) {
                11, 12 -> axes[if (control.id == 11) 2 else 5] = Short.MAX_VALUE.toInt()
                LEFT_STICK, RIGHT_STICK -> {
                    val offset = if (control.id == LEFT_STICK) 0 else 3
                    val raw = hypot(control.x.toDouble(), control.y.toDouble()).toFloat()
                    // Dead zone of 0.12, rest rescaled to the full axis range.
                    if (raw > 0.12f) {
                        // Dividing by raw keeps the direction while mapping 0.12..1 onto 0..1. For
                        // x 0.56 and y 0, scaled ≈ 0.893 and x·scaled ≈ 0.5, so the axis is about
                        // 16384; at raw 1 it is 32767.
                        val scaled = (min(1f, raw) - 0.12f) / (raw * 0.88f)
                        axes[offset] = (control.x * scaled * Short.MAX_VALUE).roundToInt()
                        axes[offset + 1] = (control.y * scaled * Short.MAX_VALUE).roundToInt()
                    }
                }
                DPAD -> {
                    // Each axis crosses its own 0.28 threshold, so diagonals set both hat slots;
                    // positive y points down the screen and gives +1.
                    axes[6] = if (Math.abs(control.x) > 0.28f) if (control.x > 0f) 1 else -1 else 0
                    axes[7] = if (Math.abs(control.y) > 0.28f) if (control.y > 0f) 1 else -1 else 0
                }
                else -> buttons = buttons or (1 shl control.id)
            }
        }
        listener.state(buttons, axes)
    }

    /**
     * For each control, draws a gradient fill, then an outline stroke, then a label, thumb or
     * arrows on top.
     */
    fun draw(canvas: Canvas) {
        paint.typeface = labelTypeface
        for (control in controls) {
            val rect = control.bounds
            paint.style = Paint.Style.FILL
            paint.shader = if (control.pressed) control.pressedFill else control.idleFill
            shape(canvas, control)
            // The shader must be cleared, or it would override the stroke colour set next.
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = max(1f, unit * 0.0015f)
            paint.color = if (control.pressed) 0xe6ffffff.toInt() else 0x70ffffff
            shape(canvas, control)
            paint.style = Paint.Style.FILL
            paint.color = if (control.pressed) 0xffffffff.toInt() else 0xd9ffffff.toInt()
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = rect.height() * 0.37f
            when (control.id) {
                LEFT_STICK, RIGHT_STICK -> {
                    paint.color = if (control.pressed) 0xb3ffffff.toInt() else 0x65ffffff
                    // The thumb is offset by 0.29 of the control's size per unit of deflection.
                    canvas.drawCircle(rect.centerX() + control.x * rect.width() * 0.29f, rect.centerY() + control.y * rect.height() * 0.29f, rect.width() * 0.23f, paint)
                }
                DPAD -> drawDpad(canvas, control)
                else -> text(canvas, control.label, rect.centerX(), rect.centerY())
            }
        }
    }

    private fun text(canvas: Canvas, label: String, x: Float, y: Float) {
        // ascent is negative, so shifting by half of ascent + descent centres the glyphs
        // vertically on y.
        canvas.drawText(label, x, y - (paint.ascent() + paint.descent()) / 2f, paint)
    }

    /**
     * Draws one arrow template pointing up and rotates the canvas 90° per step, so i = 0..3 give
     * up, right, down and left, matching the 0.28 thresholds in sendState.
     */
    private fun drawDpad(canvas: Canvas, control: Control) {
        val bounds = control.bounds
        val x = bounds.centerX()
        val y = bounds.centerY()
        val length = bounds.width() * 0.32f
        val width = bounds.width() * 0.065f
        for (i in 0 until 4) {
            val active = control.pressed && when (i) {
                0 -> control.y < -0.28f
                1 -> control.x > 0.28f
                2 -> control.y > 0.28f
                else -> control.x < -0.28f
            }
            // save/restore undoes the rotation before the next arrow is drawn.
            canvas.save()
            canvas.rotate(i * 90f, x, y)
            if (active) {
                paint.color = 0x66ffffff
                canvas.drawRoundRect(x - width * 1.9f, y - length - width * 1.6f, x + width * 1.9f, y - width, width, width, paint)
            }
            paint.color = if (active) 0xffffffff.toInt() else 0xc0ffffff.toInt()
            path.reset()
            path.moveTo(x, y - length - width)
            path.lineTo(x - width, y - length + width)
            path.lineTo(x + width, y - length + width)
            path.close()
            canvas.drawPath(path, paint)
            canvas.restore()
        }
    }

    private fun shape(canvas: Canvas, control: Control) {
        canvas.drawPath(control.outline, paint)
    }
}
