/*
 * Converts between Android key codes and Linux evdev codes with one fixed table, and names evdev
 * codes for the keys the app refers to directly. fromKeyCode looks up the table and toKeyCode
 * searches it in reverse. evdev picks the code for a KeyEvent and uses the table only when the
 * event carries no scan code.
 */
package io.nortevo.arlinux

import android.util.SparseIntArray
import android.view.KeyEvent
import kotlin.jvm.JvmStatic

object EvdevKeys {
    const val ESC = 1; const val MINUS = 12; const val TAB = 15; const val ENTER = 28
    const val LEFTCTRL = 29; const val A = 30; const val S = 31; const val D = 32; const val F = 33
    const val LEFTSHIFT = 42; const val SPACE = 57; const val F4 = 62; const val C = 46; const val V = 47; const val X = 45; const val Z = 44; const val SLASH = 53; const val PERIOD = 52
    const val RIGHT = 106; const val LEFT = 105; const val UP = 103; const val DOWN = 108
    const val DELETE = 111; const val INSERT = 110; const val HOME = 102; const val END = 107
    const val PAGEUP = 104; const val PAGEDOWN = 109; const val BACKSPACE = 14; const val LEFTALT = 56; const val LEFTMETA = 125
    // Android key code to Linux evdev code
    private val map = android.util.SparseIntArray().apply {
        for ((k,e) in listOf(111 to ESC,7 to 11,8 to 2,9 to 3,10 to 4,11 to 5,12 to 6,13 to 7,14 to 8,15 to 9,16 to 10,
            67 to BACKSPACE,69 to 12,70 to 13,61 to TAB,113 to LEFTCTRL,140 to 68,141 to 87,142 to 88,114 to 97,
            58 to 100,19 to 103,21 to 105,22 to 106,20 to 108,112 to 111,124 to 110,122 to 102,123 to 107,92 to 104,
            93 to 109,57 to 56,117 to 125,118 to 126,143 to 69,116 to 70,121 to 119,120 to 99,
            45 to 16,51 to 17,33 to 18,46 to 19,48 to 20,53 to 21,49 to 22,37 to 23,43 to 24,44 to 25,71 to 26,72 to 27,
            29 to 30,47 to 31,32 to 32,34 to 33,35 to 34,36 to 35,38 to 36,39 to 37,40 to 38,74 to 39,75 to 40,68 to 41,
            59 to 42,73 to 43,54 to 44,52 to 45,31 to 46,50 to 47,30 to 48,42 to 49,41 to 50,55 to 51,56 to 52,76 to 53,
            60 to 54,115 to 58,131 to 59,132 to 60,133 to 61,134 to 62,135 to 63,136 to 64,137 to 65,138 to 66,139 to 67,
            62 to SPACE,66 to ENTER)) put(k,e)
    }
    /**
     * Unmapped codes return 0; for example, 67 returns 14, the value of BACKSPACE.
     */
    @JvmStatic fun fromKeyCode(code: Int) = map.get(code, 0)
    /**
     * A linear scan over the values; SparseIntArray keeps keys in ascending order, so if several
     * keys share a value the smallest one is returned, and 0 if none match.
     */
    @JvmStatic fun toKeyCode(evdev: Int): Int { for (i in 0 until map.size()) if (map.valueAt(i) == evdev) return map.keyAt(i); return 0 }
    /**
     * A positive scan code is returned unchanged as the evdev code; only a scan code of 0 or less
     * falls back to the key code table.
     */
    @JvmStatic fun evdev(event: KeyEvent): Int = if (event.scanCode > 0) event.scanCode else fromKeyCode(event.keyCode)
}
