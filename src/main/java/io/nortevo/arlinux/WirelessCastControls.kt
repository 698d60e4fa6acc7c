package io.nortevo.arlinux

import android.view.KeyEvent

/**
 * Builds the Bluetooth HID keyboard (report 3) and mouse (report 6) reports of a cast session and
 * hands them to [send]. In pointer mode the keyboard report has a reserved byte after the modifiers
 * (8 bytes, [pointerDescriptor]); with the touch screen descriptor it has none (7 bytes).
 */
class WirelessCastControls(
    mode: CastInputMode,
    private val send: (Int, ByteArray) -> Boolean,
) {
    private val reserved = mode == CastInputMode.POINTER
    private var modifiers = 0
    private val keys = linkedSetOf<Int>()
    private val pads = mutableMapOf<Int, Set<Int>>()

    /** One relative mouse report; each step is within ±127. */
    fun pointer(dx: Int, dy: Int, buttons: Int, wheel: Int = 0) {
        send(MOUSE_REPORT, byteArrayOf(buttons.toByte(), dx.toByte(), dy.toByte(), wheel.toByte()))
    }

    /** Returns whether the key is one the keyboard report carries; Back is sent as Escape. */
    fun key(event: KeyEvent): Boolean {
        val down = when (event.action) {
            KeyEvent.ACTION_DOWN -> true
            KeyEvent.ACTION_UP -> false
            else -> return false
        }
        val modifier = MODIFIERS[event.keyCode]
        if (modifier != null) {
            modifiers = if (down) modifiers or modifier else modifiers and modifier.inv()
        } else {
            val usage = usage(event.keyCode) ?: return false
            if (down) keys += usage else keys -= usage
        }
        sendKeys()
        return true
    }

    /**
     * Pads reach the receiver as keys: the hat as arrows, A as Enter and B as Escape. Returns
     * whether the state was taken.
     */
    fun gamepad(slot: Int, buttons: Int, axes: IntArray): Boolean {
        val held = buildSet {
            if (buttons and 1 != 0) add(USAGE_ENTER)
            if (buttons and 2 != 0) add(USAGE_ESCAPE)
            if (axes.getOrElse(6) { 0 } > 0) add(USAGE_RIGHT)
            if (axes.getOrElse(6) { 0 } < 0) add(USAGE_LEFT)
            if (axes.getOrElse(7) { 0 } > 0) add(USAGE_DOWN)
            if (axes.getOrElse(7) { 0 } < 0) add(USAGE_UP)
        }
        val previous = pads.put(slot, held).orEmpty()
        if (previous == held) return true
        keys -= previous - held
        keys += held - previous
        sendKeys()
        return true
    }

    /** Forgets held keys without sending, for a host that has just connected. */
    fun reset() {
        modifiers = 0
        keys.clear()
        pads.clear()
    }

    /** Lets go of every held key. */
    fun release() {
        if (modifiers == 0 && keys.isEmpty()) return
        reset()
        sendKeys()
    }

    private fun sendKeys() {
        val offset = if (reserved) 2 else 1
        val report = ByteArray(offset + 6)
        report[0] = modifiers.toByte()
        // The report holds six keys; later ones wait until an earlier key goes up.
        keys.take(6).forEachIndexed { index, usage -> report[offset + index] = usage.toByte() }
        send(KEYBOARD_REPORT, report)
    }

    companion object {
        private const val KEYBOARD_REPORT = 3
        private const val MOUSE_REPORT = 6
        private const val USAGE_ENTER = 0x28
        private const val USAGE_ESCAPE = 0x29
        private const val USAGE_RIGHT = 0x4f
        private const val USAGE_LEFT = 0x50
        private const val USAGE_DOWN = 0x51
        private const val USAGE_UP = 0x52

        private val MODIFIERS = mapOf(
            KeyEvent.KEYCODE_CTRL_LEFT to 0x01, KeyEvent.KEYCODE_SHIFT_LEFT to 0x02,
            KeyEvent.KEYCODE_ALT_LEFT to 0x04, KeyEvent.KEYCODE_META_LEFT to 0x08,
            KeyEvent.KEYCODE_CTRL_RIGHT to 0x10, KeyEvent.KEYCODE_SHIFT_RIGHT to 0x20,
            KeyEvent.KEYCODE_ALT_RIGHT to 0x40, KeyEvent.KEYCODE_META_RIGHT to 0x80,
        )

        private val KEYS = mapOf(
            KeyEvent.KEYCODE_0 to 0x27, KeyEvent.KEYCODE_ENTER to USAGE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER to USAGE_ENTER, KeyEvent.KEYCODE_ESCAPE to USAGE_ESCAPE,
            KeyEvent.KEYCODE_BACK to USAGE_ESCAPE, KeyEvent.KEYCODE_DEL to 0x2a, KeyEvent.KEYCODE_TAB to 0x2b,
            KeyEvent.KEYCODE_SPACE to 0x2c, KeyEvent.KEYCODE_MINUS to 0x2d, KeyEvent.KEYCODE_EQUALS to 0x2e,
            KeyEvent.KEYCODE_LEFT_BRACKET to 0x2f, KeyEvent.KEYCODE_RIGHT_BRACKET to 0x30,
            KeyEvent.KEYCODE_BACKSLASH to 0x31, KeyEvent.KEYCODE_SEMICOLON to 0x33,
            KeyEvent.KEYCODE_APOSTROPHE to 0x34, KeyEvent.KEYCODE_GRAVE to 0x35, KeyEvent.KEYCODE_COMMA to 0x36,
            KeyEvent.KEYCODE_PERIOD to 0x37, KeyEvent.KEYCODE_SLASH to 0x38, KeyEvent.KEYCODE_CAPS_LOCK to 0x39,
            KeyEvent.KEYCODE_INSERT to 0x49, KeyEvent.KEYCODE_MOVE_HOME to 0x4a, KeyEvent.KEYCODE_PAGE_UP to 0x4b,
            KeyEvent.KEYCODE_FORWARD_DEL to 0x4c, KeyEvent.KEYCODE_MOVE_END to 0x4d,
            KeyEvent.KEYCODE_PAGE_DOWN to 0x4e, KeyEvent.KEYCODE_DPAD_RIGHT to USAGE_RIGHT,
            KeyEvent.KEYCODE_DPAD_LEFT to USAGE_LEFT, KeyEvent.KEYCODE_DPAD_DOWN to USAGE_DOWN,
            KeyEvent.KEYCODE_DPAD_UP to USAGE_UP,
        )

        /** HID keyboard usage of an Android key code, or null when the report has no such key. */
        private fun usage(keyCode: Int): Int? = when (keyCode) {
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> 0x04 + keyCode - KeyEvent.KEYCODE_A
            in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9 -> 0x1e + keyCode - KeyEvent.KEYCODE_1
            in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> 0x3a + keyCode - KeyEvent.KEYCODE_F1
            else -> KEYS[keyCode]
        }

        /** Keyboard collection, report 3: modifier bits, an optional reserved byte, six key slots. */
        internal fun keyboard(reservedByte: Boolean): ByteArray = hid(
            0x05, 0x01, 0x09, 0x06, 0xa1, 0x01, 0x85, KEYBOARD_REPORT,
            0x05, 0x07, 0x19, 0xe0, 0x29, 0xe7, 0x15, 0x00, 0x25, 0x01, 0x75, 0x01, 0x95, 0x08, 0x81, 0x02,
        ) + (if (reservedByte) hid(0x95, 0x01, 0x75, 0x08, 0x81, 0x01) else ByteArray(0)) + hid(
            0x95, 0x06, 0x75, 0x08, 0x15, 0x00, 0x25, 0x65, 0x05, 0x07, 0x19, 0x00, 0x29, 0x65, 0x81, 0x00,
            0xc0,
        )

        internal fun hid(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }

        /** Mouse collection, report 6: three buttons, then relative X, Y and wheel bytes. */
        val mouseDescriptor: ByteArray = hid(
            0x05, 0x01, 0x09, 0x02, 0xa1, 0x01, 0x85, MOUSE_REPORT, 0x09, 0x01, 0xa1, 0x00,
            0x05, 0x09, 0x19, 0x01, 0x29, 0x03, 0x15, 0x00, 0x25, 0x01, 0x95, 0x03, 0x75, 0x01, 0x81, 0x02,
            0x95, 0x01, 0x75, 0x05, 0x81, 0x01,
            0x05, 0x01, 0x09, 0x30, 0x09, 0x31, 0x09, 0x38, 0x15, 0x81, 0x25, 0x7f, 0x75, 0x08, 0x95, 0x03,
            0x81, 0x06, 0xc0, 0xc0,
        )

        val keyboardDescriptor: ByteArray = keyboard(true)

        /** Keyboard and mouse together, for pointer mode. */
        val pointerDescriptor: ByteArray = keyboardDescriptor + mouseDescriptor
    }
}
