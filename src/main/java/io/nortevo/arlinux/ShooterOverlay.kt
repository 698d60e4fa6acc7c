/*
 * Draws an on-screen game pad and turns touches on it into key and button events through the
 * supplied callbacks. layout places the controls for a view size and must run before route or draw
 * has anything to hit or paint. route tracks each finger as a Contact, rebuilds the set of held
 * codes on every event and sends only the changes through updateHeld and send. A finger that
 * starts outside every control steers relative pointer motion, or clicks if it is a short, still
 * tap. draw reads the held set and stick offset that route leaves behind, so it shows the state
 * after the last routed event.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class ShooterOverlay(
    context: Context,
    private val key: (Int, Boolean) -> Unit,
    private val pointer: (Float, Float, Int, Int) -> Unit,
    private val invalidate: () -> Unit,
) {
    companion object {
        /**
         * Marks the stick control in place of a key code; route expands it into direction codes
         * instead of sending it.
         */
        private const val STICK = -1
    }

    /**
     * Stick deflection, from -1 to 1 on each axis, written by route and read by draw to offset the
     * knob.
     */
    private var stickX = 0f
    private var stickY = 0f
    private val controls = mutableListOf<Control>()
    /**
     * Insertion order puts the earliest finger still down first, which route relies on when it
     * picks the look finger.
     */
    private val contacts = linkedMapOf<Int, Contact>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Distance in pixels a finger may drift and still count as a tap.
     */
    private val tapSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val aim = context.getString(R.string.shooter_aim)

    /**
     * button is the base diameter, capped by the height and by width / 1.8. For a 2000x1000 view,
     * button = min(1000, 1111) = 1000, so the WASD pad (size .27) is 270 px across and centred at
     * (280, 730). A view with no width or height gets no controls.
     */
    fun layout(width: Int, height: Int) {
        reset()
        controls.clear()
        if (width <= 0 || height <= 0) return
        val button = min(height.toFloat(), width / 1.8f)
        fun add(
            label: String,
            code: Int,
            fx: Float,
            fy: Float,
            size: Float = .105f,
            round: Boolean = true,
        ) {
            val half = button * size / 2f
            val cx = width * fx
            val cy = height * fy
            controls += Control(label, code, RectF(cx - half, cy - half, cx + half, cy + half), round)
        }
        add("WASD", STICK, .14f, .73f, .27f)
        add("Shift", EvdevKeys.LEFTSHIFT, .075f, .38f, .15f)
        add("Ctrl", EvdevKeys.LEFTCTRL, .25f, .86f)
        add(aim, DesktopInputView.BTN_RIGHT, .76f, .77f, .12f)
        add("Space", EvdevKeys.SPACE, .9f, .85f, .13f)
        add("R", 19, .8f, .39f)
        add("E", 18, .92f, .39f)
        add("F", EvdevKeys.F, .66f, .87f)
        add("G", 34, .57f, .87f)
        // The top row uses rounded rectangles that are hit-tested as full rectangles, 90 px wide
        // at the example size and spaced .09 of the width apart from .31.
        listOf("Esc" to EvdevKeys.ESC, "Tab" to EvdevKeys.TAB, "1" to 2, "2" to 3, "3" to 4).forEachIndexed { i, p ->
            add(p.first, p.second, .31f + i * .09f, .13f, .09f, false)
        }
    }

    /**
     * Sends a release for every held code, centres the stick and redraws. Clearing contacts first
     * keeps stale fingers from pointing at controls that layout discards.
     */
    fun reset() {
        contacts.clear()
        updateHeld(emptySet())
        stickX = 0f
        stickY = 0f
        invalidate()
    }

    fun route(event: MotionEvent) {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_CANCEL) {
            reset()
            return
        }
        if (action == MotionEvent.ACTION_DOWN) reset()
        val id = event.getPointerId(event.actionIndex)
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            val x = event.getX(event.actionIndex)
            val y = event.getY(event.actionIndex)
            // A round control accepts only points inside its inscribed ellipse. Offsets are
            // divided by the half sizes, so a touch at a corner of the box gives hypot(1, 1) ≈
            // 1.41 and misses. The first match in layout order wins.
            val hit =
                controls.firstOrNull { control ->
                    control.bounds.contains(x, y) &&
                            (
                                !control.round ||
                                    hypot(
                                        ((x - control.bounds.centerX()) / (control.bounds.width() / 2f)).toDouble(),
                                        ((y - control.bounds.centerY()) / (control.bounds.height() / 2f)).toDouble(),
                                    ).toFloat() <= 1f
                            )
                }
            // Each control is driven by at most one finger; another finger on the
            // same control is ignored.
            if (hit == null || contacts.values.none { it.control === hit }) {
                contacts[id] = Contact(hit, x, y, event.eventTime)
            }
        }
        // Once a finger strays past tapSlop from its down point, moved stays true even if the
        // finger comes back.
        contacts.forEach { (contactId, contact) ->
            val index = event.findPointerIndex(contactId)
            if (index >= 0 && hypot((event.getX(index) - contact.startX).toDouble(), (event.getY(index) - contact.startY).toDouble()).toFloat() > tapSlop) {
                contact.moved = true
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // The contact is removed before the rebuild below, so the lifted finger's codes get
            // released in the same event.
            val finished = contacts.remove(id)
            // A short, still tap on empty space becomes a BTN_LEFT press and release.
            if (finished != null && finished.control == null && !finished.moved && event.eventTime - finished.downTime < ViewConfiguration.getLongPressTimeout()) {
                send(DesktopInputView.BTN_LEFT, true)
                send(DesktopInputView.BTN_LEFT, false)
            }
        }
        // The earliest remaining finger that is not on a control drives mouse look.
        // Contacts are keyed by pointer id because pointer indexes can change
        // between events.
        val look = contacts.entries.firstOrNull { it.value.control == null }
        val active = mutableSetOf<Int>()
        // The stick and the active set start empty each event, so a finger that is gone simply
        // stops contributing codes.
        stickX = 0f
        stickY = 0f
        contacts.forEach { (contactId, contact) ->
            val index = event.findPointerIndex(contactId)
            if (index < 0) return@forEach
            val x = event.getX(index)
            val y = event.getY(index)
            // Look deltas are measured from the position stored on the previous event, so the
            // first move starts from the down point.
            if (action == MotionEvent.ACTION_MOVE && contact === look?.value) {
                val dx = x - contact.x
                val dy = y - contact.y
                if (dx != 0f || dy != 0f) pointer(dx, dy, 0, -1)
            }
            contact.x = x
            contact.y = y
            val control = contact.control ?: return@forEach
            if (control.code == STICK) {
                // This is the offset from the pad centre in half sizes, scaled back to length 1
                // beyond the rim. A touch 0.5 right and 0.6 up gives dx = .5 and dy = -.6, so both
                // 17 and D are held. Passing .25 on both axes gives diagonals.
                var dx = (x - control.bounds.centerX()) / (control.bounds.width() / 2f)
                var dy = (y - control.bounds.centerY()) / (control.bounds.height() / 2f)
                val length = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                if (length > 1f) {
                    dx /= length
                    dy /= length
                }
                stickX = dx
                stickY = dy
                if (dy < -.25f) active += 17
                if (dx > .25f) active += EvdevKeys.D
                if (dy > .25f) active += EvdevKeys.S
                if (dx < -.25f) active += EvdevKeys.A
            } else {
                active += control.code
            }
        }
        updateHeld(active)
        invalidate()
    }

    /**
     * Holds the codes currently reported down; diffing against it gives each code a single press
     * and a single release.
     */
    private var held = setOf<Int>()

    /**
     * A code in both sets sends nothing, so a code passing between fingers within one event is not
     * re-pressed.
     */
    private fun updateHeld(next: Set<Int>) {
        (held - next).forEach { send(it, false) }
        (next - held).forEach { send(it, true) }
        held = next
    }

    /**
     * Mouse buttons go to pointer with zero motion and a state of 1 or 0; every other code goes to
     * key.
     */
    private fun send(code: Int, down: Boolean) {
        if (code == DesktopInputView.BTN_LEFT || code == DesktopInputView.BTN_RIGHT) pointer(0f, 0f, code, if (down) 1 else 0) else key(code, down)
    }

    fun draw(canvas: Canvas) {
        controls.forEach { control ->
            val pressed = if (control.code == STICK) contacts.values.any { it.control === control } else control.code in held
            paint.style = Paint.Style.FILL
            paint.color = if (pressed) 0xaa62b5e5.toInt() else 0x55303840
            shape(canvas, control)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = max(1f, control.bounds.width() * .018f)
            paint.color = 0xbbffffff.toInt()
            shape(canvas, control)
            paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = control.bounds.height() * (if (control.code == STICK) .12f else .26f)
            val cx = control.bounds.centerX()
            val cy = control.bounds.centerY()
            if (control.code == STICK) {
                canvas.drawCircle(
                    cx + stickX * control.bounds.width() * .3f,
                    cy + stickY * control.bounds.height() * .3f,
                    control.bounds.width() * .18f,
                    paint,
                )
                canvas.drawText("WASD", cx, control.bounds.bottom - control.bounds.height() * .08f, paint)
            } else {
                // Subtracting half of ascent plus descent centres the text vertically on cy.
                canvas.drawText(control.label, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint)
            }
        }
    }

    /**
     * The shape matches the hit test: an oval for round controls, otherwise a rectangle with
     * corners of 20% of its height.
     */
    private fun shape(canvas: Canvas, control: Control) {
        if (control.round) canvas.drawOval(control.bounds, paint)
        else canvas.drawRoundRect(control.bounds, control.bounds.height() * .2f, control.bounds.height() * .2f, paint)
    }

    private class Control(
        val label: String,
        val code: Int,
        val bounds: RectF,
        val round: Boolean = true,
    )

    private class Contact(
        val control: Control?,
        var x: Float,
        var y: Float,
        val downTime: Long,
    ) {
        /**
         * The down point stays fixed for the tap-slop test, while x and y follow the finger for
         * look deltas.
         */
        val startX = x
        val startY = y
        var moved = false
    }
}
