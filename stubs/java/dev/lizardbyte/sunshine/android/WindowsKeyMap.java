// Stand-in for the Sunshine Android host library's WindowsKeyMap: Windows virtual-key codes to
// Android key codes.
package dev.lizardbyte.sunshine.android;

import android.view.KeyEvent;

public final class WindowsKeyMap {
    private static final int[][] KEYS = {
        {0x08, KeyEvent.KEYCODE_DEL}, {0x09, KeyEvent.KEYCODE_TAB}, {0x0D, KeyEvent.KEYCODE_ENTER},
        {0x10, KeyEvent.KEYCODE_SHIFT_LEFT}, {0x11, KeyEvent.KEYCODE_CTRL_LEFT}, {0x12, KeyEvent.KEYCODE_ALT_LEFT},
        {0x13, KeyEvent.KEYCODE_BREAK}, {0x14, KeyEvent.KEYCODE_CAPS_LOCK}, {0x1B, KeyEvent.KEYCODE_ESCAPE},
        {0x20, KeyEvent.KEYCODE_SPACE}, {0x21, KeyEvent.KEYCODE_PAGE_UP}, {0x22, KeyEvent.KEYCODE_PAGE_DOWN},
        {0x23, KeyEvent.KEYCODE_MOVE_END}, {0x24, KeyEvent.KEYCODE_MOVE_HOME}, {0x25, KeyEvent.KEYCODE_DPAD_LEFT},
        {0x26, KeyEvent.KEYCODE_DPAD_UP}, {0x27, KeyEvent.KEYCODE_DPAD_RIGHT}, {0x28, KeyEvent.KEYCODE_DPAD_DOWN},
        {0x2C, KeyEvent.KEYCODE_SYSRQ}, {0x2D, KeyEvent.KEYCODE_INSERT}, {0x2E, KeyEvent.KEYCODE_FORWARD_DEL},
        {0x5B, KeyEvent.KEYCODE_META_LEFT}, {0x5C, KeyEvent.KEYCODE_META_RIGHT}, {0x5D, KeyEvent.KEYCODE_MENU},
        {0x6A, KeyEvent.KEYCODE_NUMPAD_MULTIPLY}, {0x6B, KeyEvent.KEYCODE_NUMPAD_ADD},
        {0x6D, KeyEvent.KEYCODE_NUMPAD_SUBTRACT}, {0x6E, KeyEvent.KEYCODE_NUMPAD_DOT},
        {0x6F, KeyEvent.KEYCODE_NUMPAD_DIVIDE}, {0x90, KeyEvent.KEYCODE_NUM_LOCK}, {0x91, KeyEvent.KEYCODE_SCROLL_LOCK},
        {0xA0, KeyEvent.KEYCODE_SHIFT_LEFT}, {0xA1, KeyEvent.KEYCODE_SHIFT_RIGHT}, {0xA2, KeyEvent.KEYCODE_CTRL_LEFT},
        {0xA3, KeyEvent.KEYCODE_CTRL_RIGHT}, {0xA4, KeyEvent.KEYCODE_ALT_LEFT}, {0xA5, KeyEvent.KEYCODE_ALT_RIGHT},
        {0xBA, KeyEvent.KEYCODE_SEMICOLON}, {0xBB, KeyEvent.KEYCODE_EQUALS}, {0xBC, KeyEvent.KEYCODE_COMMA},
        {0xBD, KeyEvent.KEYCODE_MINUS}, {0xBE, KeyEvent.KEYCODE_PERIOD}, {0xBF, KeyEvent.KEYCODE_SLASH},
        {0xC0, KeyEvent.KEYCODE_GRAVE}, {0xDB, KeyEvent.KEYCODE_LEFT_BRACKET}, {0xDC, KeyEvent.KEYCODE_BACKSLASH},
        {0xDD, KeyEvent.KEYCODE_RIGHT_BRACKET}, {0xDE, KeyEvent.KEYCODE_APOSTROPHE},
    };

    private WindowsKeyMap() {
    }

    public static int toAndroidKeyCode(int windowsKeyCode) {
        if (windowsKeyCode >= 0x41 && windowsKeyCode <= 0x5A) {
            return KeyEvent.KEYCODE_A + windowsKeyCode - 0x41;
        }
        if (windowsKeyCode >= 0x30 && windowsKeyCode <= 0x39) {
            return KeyEvent.KEYCODE_0 + windowsKeyCode - 0x30;
        }
        if (windowsKeyCode >= 0x60 && windowsKeyCode <= 0x69) {
            return KeyEvent.KEYCODE_NUMPAD_0 + windowsKeyCode - 0x60;
        }
        if (windowsKeyCode >= 0x70 && windowsKeyCode <= 0x7B) {
            return KeyEvent.KEYCODE_F1 + windowsKeyCode - 0x70;
        }
        for (int[] key : KEYS) {
            if (key[0] == windowsKeyCode) {
                return key[1];
            }
        }
        return KeyEvent.KEYCODE_UNKNOWN;
    }
}
