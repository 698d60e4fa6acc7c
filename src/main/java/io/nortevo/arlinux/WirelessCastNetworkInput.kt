/*
 * Turns input messages into NvConnection calls and remembers every touch pointer, key, mouse
 * button and gamepad slot it has reported as held, so that matching releases can be sent later.
 * dispatch routes each Message by its what code to a handler. Each handler compares the incoming
 * state with the stored state and sends only the differences. release and a touch cancel use that
 * stored state to let go of everything at once, so every event for one stream must pass through
 * the same instance.
 */
package io.nortevo.arlinux

import android.os.Message
import android.view.MotionEvent
import com.limelight.binding.input.KeyboardTranslator
import com.limelight.nvstream.NvConnection
import com.limelight.nvstream.jni.MoonBridge
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** Translates wireless-cast input messages into NvConnection events and tracks what is held down. */
class WirelessCastNetworkInput(
    private val connection: NvConnection,
    private val frameWidth: Int,
    private val frameHeight: Int,
) {
    private val keyboard = KeyboardTranslator()
    /**
     * Holds the translated key codes currently reported as down, so release can send an up for
     * each one.
     */
    private val keys = linkedSetOf<Short>()
    /**
     * Holds the Android button bitmask last reported, which is compared against the next mask to
     * find which buttons changed.
     */
    private var mouseButtons = 0
    /**
     * Holds one bit per slot that has reported non-zero input. This mask is sent as the
     * active-controller mask with every report until release clears it.
     */
    private var gamepads = 0
    // Last reported position per pointer ID.
    private val touches = linkedMapOf<Int, Pair<Float, Float>>()

    /**
     * Messages whose data lacks the expected array are ignored, as are unknown codes. For KEY,
     * arg2 == 0 means pressed. For TOUCH, an arg1 of ACTION_CANCEL drops every pointer without
     * reading any points.
     */
    fun dispatch(m: Message) = when (m.what) {
        TOUCH -> if (m.arg1 == MotionEvent.ACTION_CANCEL) cancelTouches()
        else m.data.getFloatArray(POINTS)?.let(::touch) ?: Unit
        KEY -> key(m.arg1, m.arg2 == 0)
        MOUSE -> m.data.getFloatArray(MOUSE_VALUES)?.let { mouse(m.arg1, it) } ?: Unit
        GAMEPAD -> m.data.getIntArray(AXES)?.let { gamepad(m.arg1, m.arg2, it) } ?: Unit
        RELEASE -> release()
        else -> Unit
    }

    private fun touch(points: FloatArray) {
        // points is a flat list of triples of pointer id, x and y. For example, [0, 0.2, 0.3, 1,
        // 0.5, 0.5] yields pointer 0 at (0.2, 0.3) and pointer 1 at (0.5, 0.5).
        val next = LinkedHashMap<Int, Pair<Float, Float>>(points.size / 3)
        for (i in 0 until points.size step 3) next[points[i].toInt()] = points[i + 1] to points[i + 2]
        // A pointer absent from the new frame is lifted at its last stored position, and these ups
        // are sent before any new downs.
        for ((pointer, old) in touches) if (!next.containsKey(pointer)) sendTouch(MoonBridge.LI_TOUCH_EVENT_UP, pointer, old)
        for ((pointer, point) in next) {
            // Unchanged positions send nothing. A known pointer that moved sends MOVE, and a new
            // pointer sends DOWN.
            if (touches[pointer] != point) {
                val type = if (touches.containsKey(pointer)) MoonBridge.LI_TOUCH_EVENT_MOVE else MoonBridge.LI_TOUCH_EVENT_DOWN
                sendTouch(type, pointer, point)
            }
        }
        // The stored frame is replaced only after all events are sent, because the loops above
        // compare against the old state.
        touches.clear()
        touches.putAll(next)
    }

    /**
     * Only the event type, pointer and position vary. The remaining arguments to sendTouchEvent
     * are always the same constants.
     */
    private fun sendTouch(type: Byte, pointer: Int, point: Pair<Float, Float>) =
        connection.sendTouchEvent(type, pointer, point.first, point.second, 1f, 0f, 0f, (-1).toShort())

    private fun key(keyCode: Int, down: Boolean) {
        val key = keyboard.translate(keyCode, -1)
        // A zero result means the key has no translation, so the event is dropped.
        if (key == 0.toShort()) return
        // An up for a key not recorded as down is dropped, so the host never sees a stray release.
        if (down) keys += key else if (!keys.remove(key)) return
        connection.sendKeyboardInput(key, if (down) MoonBridge.KEY_ACTION_DOWN else MoonBridge.KEY_ACTION_UP, 0, 0)
    }

    private fun mouse(buttons: Int, values: FloatArray) {
        val width = frameWidth.toShort(); val height = frameHeight.toShort()
        // values[0] and values[1] are fractions of the frame. They are scaled to width - 1 and
        // height - 1, so with a width of 1920, x = 0.5 gives 959.5, which rounds to 960.
        connection.sendMousePosition((values[0] * (width - 1)).roundToInt().toShort(), (values[1] * (height - 1)).roundToInt().toShort(), width, height)
        updateMouseButtons(buttons)
        if (values[2] != 0f) connection.sendMouseHighResScroll(wheel(values[2]))
        if (values[3] != 0f) connection.sendMouseHighResHScroll(wheel(values[3]))
    }

    private fun updateMouseButtons(buttons: Int) {
        for ((androidButton, protocolButton) in MOUSE_BUTTONS) {
            // XOR isolates the bits that changed. For example, going from 1 (primary) to 2
            // (secondary) sends primary up and secondary down.
            if ((mouseButtons xor buttons) and androidButton == 0) continue
            if (buttons and androidButton != 0) connection.sendMouseButtonDown(protocolButton)
            else connection.sendMouseButtonUp(protocolButton)
        }
        mouseButtons = buttons
    }

    private fun gamepad(slot: Int, buttons: Int, axes: IntArray) {
        val mask = 1 shl slot
        // An all-zero report from an unseen slot is skipped, so idle controllers never appear.
        // Once a slot has been seen, it stays in the mask until release.
        if (gamepads and mask == 0 && buttons == 0 && axes.all { it == 0 }) return
        gamepads = gamepads or mask
        var protocolButtons = 0
        // Bit i of the sender's button mask maps to PAD_BUTTONS[i].
        for (i in PAD_BUTTONS.indices) if (buttons and (1 shl i) != 0) protocolButtons = protocolButtons or PAD_BUTTONS[i]
        // D-pad from the hat axes: left 0x4, right 0x8, up 0x1, down 0x2.
        if (axes[6] < 0) protocolButtons = protocolButtons or 0x4
        if (axes[6] > 0) protocolButtons = protocolButtons or 0x8
        if (axes[7] < 0) protocolButtons = protocolButtons or 0x1
        if (axes[7] > 0) protocolButtons = protocolButtons or 0x2
        // The triggers come from axes 2 and 5, and the sticks from axes 0/1 and 3/4 with Y
        // negated. Axes must hold at least eight values.
        connection.sendControllerInput(slot.toShort(), gamepads.toShort(), protocolButtons, trigger(axes[2]), trigger(axes[5]), axes[0].toShort(), (-axes[1]).toShort(), axes[3].toShort(), (-axes[4]).toShort())
    }

    private fun cancelTouches() {
        // CANCEL_ALL is sent only when some pointer is still down, so a repeated cancel sends
        // nothing.
        if (touches.isNotEmpty()) sendTouch(MoonBridge.LI_TOUCH_EVENT_CANCEL_ALL, 0, 0f to 0f)
        touches.clear()
    }

    fun release() {
        cancelTouches()
        for (key in keys) connection.sendKeyboardInput(key, MoonBridge.KEY_ACTION_UP, 0, 0)
        keys.clear()
        updateMouseButtons(0)
        // A zeroed report is sent only for slots 0 to 3 that have been seen, and each carries the
        // mask as it stood before clearing.
        repeat(4) { slot -> if (gamepads and (1 shl slot) != 0) connection.sendControllerInput(slot.toShort(), gamepads.toShort(), 0, 0, 0, 0, 0, 0, 0) }
        gamepads = 0
    }

    /**
     * The input is clamped to 0..32767 and scaled to 0..255 with integer division. For example,
     * 16384 gives 127, and 32767 gives 255, which is stored in the byte as 0xff.
     */
    private fun trigger(value: Int): Byte = value.coerceIn(0, Short.MAX_VALUE.toInt()).times(0xff).div(Short.MAX_VALUE).toByte()
    /**
     * Each unit becomes 120, so 1.5 gives 180, and the result is clamped to the Short range.
     */
    private fun wheel(value: Float): Short = (value * 120f).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    companion object {
        // These what codes are also used by WirelessCastOutput to decide which messages to forward
        // to input.
        const val TOUCH = 5; const val KEY = 6; const val MOUSE = 7; const val GAMEPAD = 8; const val RELEASE = 9
        const val POINTS = "points"; const val AXES = "axes"; const val MOUSE_VALUES = "mouse"
        private val MOUSE_BUTTONS = listOf(
            MotionEvent.BUTTON_PRIMARY to MoonBridge.BUTTON_LEFT,
            MotionEvent.BUTTON_SECONDARY to MoonBridge.BUTTON_RIGHT,
            MotionEvent.BUTTON_TERTIARY to MoonBridge.BUTTON_MIDDLE,
        )
        // Protocol button flags, indexed by the sender's button bit.
        private val PAD_BUTTONS = intArrayOf(
            0x1000, 0x2000, 0x4000, 0x8000,
            0x100, 0x200, 0x20, 0x10,
            0x400, 0x40, 0x80)
    }
}
