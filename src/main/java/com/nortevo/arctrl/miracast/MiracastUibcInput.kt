/*
 * Turns flat int arrays of UIBC events into SunshineInputSink calls for keys, relative and
 * absolute mouse, buttons, scroll and touch. Each touch contact is kept in touches, keyed by the
 * sender's contact id, together with the pointer slot from 0 to 31 it was given and its last
 * position. This lets later moves and releases reuse the same slot, and clear drops all contacts.
 */
package com.nortevo.arctrl.miracast

import dev.lizardbyte.sunshine.android.SunshineInputSink

internal class MiracastUibcInput(private val sink: SunshineInputSink) {
    private data class Contact(val pointerId: Int, val x: Float, val y: Float)
    private val touches = mutableMapOf<Int, Contact>()

    // Events arrive as groups of four ints: device type followed by three values.
    fun accept(events: IntArray) {
        for (index in events.indices step 4) {
            // A trailing group of fewer than four ints is ignored; for a size of 6, index 4 gives
            // 7 >= 6, so the loop stops.
            if (index + 3 >= events.size) break
            val device = events[index]; val primary = events[index + 1]; val secondary = events[index + 2]; val tertiary = events[index + 3]
            when (device) {
                // Usages that are not in the table are dropped, and a secondary of 0 is passed as
                // true in the second argument.
                0 -> hidKeyToWindows(primary)?.let { sink.onKeyboard(it, secondary == 0, 0) }
                1 -> sink.onRelativeMouse(secondary, tertiary)
                2 -> point(secondary, tertiary).let { (x, y) -> sink.onAbsoluteMouse(x, y, 1f, 1f) }
                // Codes 2 and 3 are swapped on the way out, and any code other than 1 to 3 maps to
                // 0 and is skipped.
                3 -> (when (primary) { 1 -> 1; 2 -> 3; 3 -> 2; else -> 0 })
                    .takeIf { it != 0 }?.let { sink.onMouseButton(it, secondary == 0) }
                // Each scroll step is scaled by 120, so a value of 1 becomes 120.
                4 -> sink.onMouseScroll(secondary * 120, tertiary * 120)
                5 -> {
                    // A negative secondary marks a release; a release for a contact that is not
                    // being tracked is ignored.
                    val release = secondary < 0
                    val existing = touches[primary]
                    if (!release || existing != null) {
                        // A new contact gets the lowest unused slot, and if all 32 are taken the
                        // event is skipped through continue.
                        val pointer = existing?.pointerId ?: (0..31).firstOrNull { id -> touches.values.none { it.pointerId == id } } ?: continue
                        // The action is 1 for a new contact, 3 for a move of a tracked one and 2
                        // for a release.
                        val action = if (release) 2 else if (existing == null) 1 else 3
                        // A release reuses the stored position, since its secondary value is not a
                        // coordinate.
                        val (x, y) = if (release) existing!!.x to existing.y else point(secondary, tertiary)
                        sink.onTouch(action, 0, pointer, x, y, if (release) 0f else 1f, 0f, 0f)
                        if (release) touches.remove(primary) else touches[primary] = Contact(pointer, x, y)
                    }
                }
            }
        }
    }

    fun clear() = touches.clear()
    /**
     * Scales 0..65535 to 0..1; for example, 32767 becomes about 0.49999.
     */
    private fun point(x: Int, y: Int) = x / 65535f to y / 65535f

    // Maps USB HID keyboard usages to Windows virtual-key codes.
    private fun hidKeyToWindows(usage: Int): Int? = when (usage) {
        in 4..29 -> usage + 61; in 30..38 -> usage + 19; 39 -> 0x30
        in 58..69 -> usage + 54; in 89..97 -> usage + 8; 98 -> 0x60
        // The ranges above add fixed offsets: usage 4 becomes 65, 30 becomes 49, 58 becomes 112
        // and 89 becomes 97.
        40, 88 -> 0x0D; 41 -> 0x1B; 42 -> 0x08; 43 -> 0x09; 44 -> 0x20; 45 -> 0xBD
        46 -> 0xBB; 47 -> 0xDB; 48 -> 0xDD; 49, 50 -> 0xDC; 51 -> 0xBA; 52 -> 0xDE
        53 -> 0xC0; 54 -> 0xBC; 55 -> 0xBE; 56 -> 0xBF; 57 -> 0x14; 70 -> 0x2C
        71 -> 0x91; 72 -> 0x13; 73 -> 0x2D; 74 -> 0x24; 75 -> 0x21; 76 -> 0x2E
        77 -> 0x23; 78 -> 0x22; 79 -> 0x27; 80 -> 0x25; 81 -> 0x28; 82 -> 0x26
        83 -> 0x90; 84 -> 0x6F; 85 -> 0x6A; 86 -> 0x6D; 87 -> 0x6B; 99 -> 0x6E
        101 -> 0x5D; 224 -> 0xA2; 225 -> 0xA0; 226 -> 0xA4; 227 -> 0x5B
        228 -> 0xA3; 229 -> 0xA1; 230 -> 0xA5; 231 -> 0x5C; else -> null
    }
}
