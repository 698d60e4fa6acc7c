/*
 * Converts relative pointer motion, button changes and scroll into calls to
 * WirelessCastControls.pointer, carrying fractional remainders over between calls. Buttons are
 * kept as a bitmask: left 1, right 2, middle 4. Each step sent is clamped to ±127, so large
 * motions become several calls. reset clears every remainder and button and reports an empty
 * state.
 */
package io.nortevo.arlinux

import kotlin.ranges.coerceIn

/** Accumulates fractional motions and sends them in steps of at most 127 per axis. */
class WirelessCastPointer(private val controls: WirelessCastControls) {
    private var buttons = 0
    private var x = 0f
    private var y = 0f
    private var wheel = 0f

    fun relative(dx: Float, dy: Float, button: Int, pressed: Int) {
        val mask = when (button) {
            BTN_LEFT -> 1
            BTN_RIGHT -> 2
            BTN_MIDDLE -> 4
            else -> 0
        }
        // A negative pressed value leaves the buttons unchanged, and an unrecognized button code
        // gives mask 0, which changes nothing.
        if (pressed >= 0) buttons = if (pressed != 0) buttons or mask else buttons and mask.inv()
        val totalX = x + dx
        val totalY = y + dy
        // toInt truncates toward zero, so the remainder keeps its sign. For example, a stored 0.7
        // plus dx 0.6 gives 1.3, which sends 1 and keeps 0.3.
        var wholeX = totalX.toInt()
        var wholeY = totalY.toInt()
        x = totalX - wholeX
        y = totalY - wholeY
        // The do-while always sends at least one report, even with zero motion, so button changes
        // still reach controls. A motion of 300 is sent as 127, 127 and 46.
        do {
            val stepX = wholeX.coerceIn(-Byte.MAX_VALUE.toInt(), Byte.MAX_VALUE.toInt())
            val stepY = wholeY.coerceIn(-Byte.MAX_VALUE.toInt(), Byte.MAX_VALUE.toInt())
            controls.pointer(stepX, stepY, buttons); wholeX -= stepX; wholeY -= stepY
        } while (wholeX != 0 || wholeY != 0)
    }

    fun axis(ticks: Float) {
        // Scroll is divided by 48 and negated, so ticks of 96 send a step of -2. When the whole
        // part is zero, nothing is sent.
        val accumulated = wheel - ticks / 48f
        var whole = accumulated.toInt(); wheel = accumulated - whole
        while (whole != 0) {
            val step = whole.coerceIn(-Byte.MAX_VALUE.toInt(), Byte.MAX_VALUE.toInt())
            controls.pointer(0, 0, buttons, step); whole -= step
        }
    }

    fun reset() { buttons = 0; x = 0f; y = 0f; wheel = 0f; controls.pointer(0, 0, 0) }

    private companion object {
        const val BTN_LEFT = 0x110
        const val BTN_RIGHT = 0x111
        const val BTN_MIDDLE = 0x112
    }
}
