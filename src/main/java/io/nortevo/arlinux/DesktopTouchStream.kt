/*
 * Forwards touches that start inside a region to a per-pointer callback, and keeps the live
 * contacts as a bitmask indexed by pointer id. A down or pointer-down passes only if contains
 * accepts its position and its bit is clear in excluded; it then sets the bit and is sent as
 * ACTION_DOWN. Moves are sent only for set bits, and an up on a set bit is sent as ACTION_UP and
 * clears the bit. cancel, called directly or on ACTION_CANCEL, ends every live contact at once.
 */
package io.nortevo.arlinux

import android.view.MotionEvent

internal class DesktopTouchStream(
    private val contains: (Float, Float) -> Boolean,
    private val send: (trackingId: Int, phase: Int, x: Float, y: Float) -> Unit
) {
    /**
     * Bit n stands for pointer id n, so fingers with ids 0 and 2 inside the region give contacts
     * 0b101, which is 5.
     */
    var contacts: Int = 0
        private set

    fun dispatch(event: MotionEvent, excluded: Int = 0) {
        val index = event.actionIndex
        val pointer = event.getPointerId(index)
        val bit = 1 shl pointer
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> if (
                excluded and bit == 0 && contains(event.getX(index), event.getY(index))
            ) {
                contacts = contacts or bit
                send(pointer, MotionEvent.ACTION_DOWN, event.getX(index), event.getY(index))
            }
            MotionEvent.ACTION_MOVE ->
                for (row in 0 until event.pointerCount) {
                    val tracking = event.getPointerId(row)
                    if (contacts and (1 shl tracking) != 0)
                        send(tracking, MotionEvent.ACTION_MOVE, event.getX(row), event.getY(row))
                }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                // Only the live contact can ever lift; stray UPs are dropped.
                if (contacts and bit != 0) {
                    send(pointer, MotionEvent.ACTION_UP, event.getX(index), event.getY(index))
                    contacts = contacts and (1 shl pointer).inv()
                }
            }
            MotionEvent.ACTION_CANCEL -> cancel()
        }
    }

    fun cancel() {
        // Every live contact gets ACTION_CANCEL with zero coordinates before the mask is cleared.
        for (pointer in 0 until 32) {
            if (contacts and (1 shl pointer) != 0) send(pointer, MotionEvent.ACTION_CANCEL, 0f, 0f)
        }
        contacts = 0
    }
}
