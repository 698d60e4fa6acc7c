/*
 * Converts a key given as an XKB keysym plus an evdev scan code into an Android key code,
 * returning 0 when nothing matches. Named, keypad and modifier keysyms are matched directly or by
 * range arithmetic. Printable ASCII keysyms are looked up in the virtual keyboard's character map
 * and cached per keysym. The scan code is read only when the keysym is 0, where EvdevKeys decides
 * the result.
 */
package io.nortevo.arlinux

import android.util.SparseIntArray
import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Maps an XKB keysym to an Android key code. A zero keysym falls back to the
 * evdev scan code.
 */
object WaylandKeyCodes {
    /**
     * Maps keysym to key code and keeps 0 results too, so each printable character is looked up
     * only once.
     */
    private val characters = SparseIntArray()
    /**
     * Loaded on the first printable lookup, not when the object is created.
     */
    private val keyboard by lazy { KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD) }

    /**
     * Branches are tried top to bottom. Range branches subtract a fixed offset: keysym 65470 gives
     * 131 (KEYCODE_F1) and 65481 gives 142 (KEYCODE_F12); in the keypad digit range 65456 gives
     * 144 (KEYCODE_NUMPAD_0).
     */
    fun keyCode(symbol: Int, scan: Int): Int = when (symbol) {
        // A zero keysym carries no symbol, so the hardware scan code is used instead.
        0 -> EvdevKeys.toKeyCode(scan)
        in 65470..65481 -> symbol - 65339 // F1..F12 are contiguous.
        XKB_KEY_Tab -> KeyEvent.KEYCODE_TAB
        KEY_ISO_Left_Tab, KEY_KP_Tab -> KeyEvent.KEYCODE_TAB
        XKB_KEY_Return -> KeyEvent.KEYCODE_ENTER
        XKB_KEY_KP_Enter -> KeyEvent.KEYCODE_NUMPAD_ENTER
        // Each navigation key maps from both its keypad keysym and a second numeric keysym, so
        // keypad and main-block presses give the same Android key.
        KEY_KP_Left, 65361 -> KeyEvent.KEYCODE_DPAD_LEFT
        KEY_KP_Up, 65362 -> KeyEvent.KEYCODE_DPAD_UP
        KEY_KP_Right, 65363 -> KeyEvent.KEYCODE_DPAD_RIGHT
        KEY_KP_Down, 65364 -> KeyEvent.KEYCODE_DPAD_DOWN
        KEY_KP_Page_Up, 65365 -> KeyEvent.KEYCODE_PAGE_UP
        KEY_KP_Page_Down, 65366 -> KeyEvent.KEYCODE_PAGE_DOWN
        KEY_KP_End, 65367 -> KeyEvent.KEYCODE_MOVE_END
        KEY_KP_Home, 65360 -> KeyEvent.KEYCODE_MOVE_HOME
        in 65456..65465 -> symbol - 65312 // KP_0..KP_9 are contiguous.
        KEY_KP_Separator -> KeyEvent.KEYCODE_NUMPAD_COMMA
        // Keypad Insert and Delete map to the main-block Android keys, not to numpad codes.
        KEY_KP_Insert -> KeyEvent.KEYCODE_INSERT
        KEY_KP_Delete, 65535 -> KeyEvent.KEYCODE_FORWARD_DEL
        KEY_KP_Divide -> KeyEvent.KEYCODE_NUMPAD_DIVIDE
        KEY_KP_Multiply -> KeyEvent.KEYCODE_NUMPAD_MULTIPLY
        KEY_KP_Subtract -> KeyEvent.KEYCODE_NUMPAD_SUBTRACT
        KEY_KP_Add -> KeyEvent.KEYCODE_NUMPAD_ADD
        KEY_KP_Equal -> KeyEvent.KEYCODE_NUMPAD_EQUALS
        XKB_KEY_Clear -> KeyEvent.KEYCODE_CLEAR
        KEY_KP_Decimal -> KeyEvent.KEYCODE_NUMPAD_DOT
        XKB_KEY_BackSpace -> KeyEvent.KEYCODE_DEL
        KEY_Menu -> KeyEvent.KEYCODE_MENU
        KEY_Insert -> KeyEvent.KEYCODE_INSERT
        // Level3 shift shares right Alt's key code.
        XKB_KEY_ISO_Level3_Shift, 65514 -> KeyEvent.KEYCODE_ALT_RIGHT
        65513 -> KeyEvent.KEYCODE_ALT_LEFT // Alt_L
        65307 -> KeyEvent.KEYCODE_ESCAPE // Escape
        65377 -> KeyEvent.KEYCODE_SYSRQ // Print
        65407 -> KeyEvent.KEYCODE_NUM_LOCK // Num_Lock
        65299 -> KeyEvent.KEYCODE_BREAK // Pause
        65300 -> KeyEvent.KEYCODE_SCROLL_LOCK // Scroll_Lock
        65505 -> KeyEvent.KEYCODE_SHIFT_LEFT // Shift_L
        65506 -> KeyEvent.KEYCODE_SHIFT_RIGHT // Shift_R
        65507 -> KeyEvent.KEYCODE_CTRL_LEFT // Control_L
        65508 -> KeyEvent.KEYCODE_CTRL_RIGHT // Control_R
        65509, 65510 -> KeyEvent.KEYCODE_CAPS_LOCK // Caps_Lock, Shift_Lock
        65511, 65515 -> KeyEvent.KEYCODE_META_LEFT // Meta_L, Super_L
        65512, 65516 -> KeyEvent.KEYCODE_META_RIGHT // Meta_R, Super_R
        // Printable ASCII keysyms are resolved through the virtual keyboard layout
        // and cached; anything else maps to 0.
        else -> if (symbol in 0x20..0x7e) {
            // indexOfKey tells a cached 0 apart from a missing entry, since a plain get returns 0
            // for both.
            if (characters.indexOfKey(symbol) >= 0) characters[symbol]
            else {
                // getEvents returns the key sequence that types the character, which may include
                // modifier presses; the first non-modifier down event gives the key, and a null
                // sequence or no match yields 0.
                val value = keyboard.getEvents(charArrayOf(symbol.toChar()))
                    ?.firstOrNull { it.action == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(it.keyCode) }
                    ?.keyCode ?: 0
                // Zero results are stored too, so a character with no key is not looked up again.
                characters.put(symbol, value)
                value
            }
        } else 0
    }

    // X11/XKB keysyms.
    private const val XKB_KEY_BackSpace = 0xff08
    private const val XKB_KEY_Tab = 0xff09
    private const val XKB_KEY_Clear = 0xff0b
    private const val XKB_KEY_Return = 0xff0d
    private const val KEY_KP_Tab = 0xff89
    private const val XKB_KEY_KP_Enter = 0xff8d
    private const val KEY_KP_Separator = 0xffac
    private const val KEY_KP_Home = 0xff95
    private const val KEY_KP_Left = 0xff96
    private const val KEY_KP_Up = 0xff97
    private const val KEY_KP_Right = 0xff98
    private const val KEY_KP_Down = 0xff99
    private const val KEY_KP_Page_Up = 0xff9a
    private const val KEY_KP_Page_Down = 0xff9b
    private const val KEY_KP_End = 0xff9c
    private const val KEY_KP_Insert = 0xff9e
    private const val KEY_KP_Delete = 0xff9f
    private const val KEY_KP_Equal = 0xffbd
    private const val KEY_KP_Multiply = 0xffaa
    private const val KEY_KP_Add = 0xffab
    private const val KEY_KP_Subtract = 0xffad
    private const val KEY_KP_Decimal = 0xffae
    private const val KEY_KP_Divide = 0xffaf
    private const val KEY_ISO_Left_Tab = 0xfe20
    private const val KEY_Insert = 0xff63
    private const val KEY_Menu = 0xff67
    private const val XKB_KEY_ISO_Level3_Shift = 0xfe03
}
