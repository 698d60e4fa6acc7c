package top.drararen.blackbox.app.hosted

import android.os.Binder
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.SparseArray
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

import top.drararen.blackbox.BlackBoxCore

/**
 * Turns controller states from the desktop (a button mask in HostedGamepadLayout order and eight
 * axes: left stick x/y, left trigger, right stick x/y, right trigger in -32767..32767 or 0..32767,
 * then hat x/y in -1..1) into key and joystick events for the hosted app. Each slot becomes a
 * sandbox gamepad device, registered on first use, so the app finds the events' device; reset lifts
 * every held button, centres the axes and drops the devices.
 */
class HostedGamepad(
    private val sendKey: (KeyEvent) -> Unit,
    private val sendMotion: (MotionEvent) -> Unit,
) {
    private class Pad(val deviceId: Int) {
        var buttons = 0
        val axes = IntArray(8)
    }

    private val owner = Binder()
    private val pads = SparseArray<Pad>()

    fun state(slot: Int, buttons: Int, axes: IntArray) {
        val pad = pads.get(slot) ?: connect(slot)?.also { pads.put(slot, it) } ?: return
        apply(pad, buttons, axes)
    }

    fun reset() {
        if (pads.size() == 0) return
        for (index in 0 until pads.size()) apply(pads.valueAt(index), 0, IntArray(8))
        pads.clear()
        runCatching { manage(-1, false) }
            .onFailure { Log.w("HostedSurfaceView", "Cannot release sandbox controllers", it) }
    }

    private fun apply(pad: Pad, buttons: Int, axes: IntArray) {
        val now = SystemClock.uptimeMillis()
        val changed = pad.buttons xor buttons
        HostedGamepadLayout.BUTTONS.forEachIndexed { bit, keyCode ->
            if (changed and (1 shl bit) == 0) return@forEachIndexed
            val action = if (buttons and (1 shl bit) != 0) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP
            sendKey(KeyEvent(now, now, action, keyCode, 0, 0, pad.deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD))
        }
        pad.buttons = buttons
        // Missing trailing axes count as centred.
        val next = IntArray(8) { axes.getOrElse(it) { 0 } }
        if (next.contentEquals(pad.axes)) return
        next.copyInto(pad.axes)
        val coordinates = MotionEvent.PointerCoords().apply {
            val stick = { value: Int -> (value / 32767f).coerceIn(-1f, 1f) }
            val trigger = { value: Int -> (value / 32767f).coerceIn(0f, 1f) }
            setAxisValue(MotionEvent.AXIS_X, stick(next[0]))
            setAxisValue(MotionEvent.AXIS_Y, stick(next[1]))
            setAxisValue(MotionEvent.AXIS_LTRIGGER, trigger(next[2]))
            setAxisValue(MotionEvent.AXIS_BRAKE, trigger(next[2]))
            setAxisValue(MotionEvent.AXIS_Z, stick(next[3]))
            setAxisValue(MotionEvent.AXIS_RZ, stick(next[4]))
            setAxisValue(MotionEvent.AXIS_RTRIGGER, trigger(next[5]))
            setAxisValue(MotionEvent.AXIS_GAS, trigger(next[5]))
            setAxisValue(MotionEvent.AXIS_HAT_X, next[6].coerceIn(-1, 1).toFloat())
            setAxisValue(MotionEvent.AXIS_HAT_Y, next[7].coerceIn(-1, 1).toFloat())
        }
        val properties = MotionEvent.PointerProperties().apply {
            id = 0
            toolType = MotionEvent.TOOL_TYPE_UNKNOWN
        }
        val event = MotionEvent.obtain(
            now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(properties), arrayOf(coordinates),
            0, 0, 1f, 1f, pad.deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0,
        )
        try {
            sendMotion(event)
        } finally {
            event.recycle()
        }
    }

    /** Null when the sandbox refuses the device; the slot's states are then dropped. */
    private fun connect(slot: Int): Pad? =
        runCatching { Pad(manage(slot, true).getInt("deviceId")) }
            .onFailure { Log.w("HostedSurfaceView", "Cannot register sandbox controller $slot", it) }
            .getOrNull()

    private fun manage(slot: Int, connected: Boolean): Bundle {
        val service = requireNotNull(BlackBoxCore.getBActivityManager().service)
        return service.hostedActivity(
            Bundle().apply {
                putString("operation", "gamepadDevice")
                putBinder("owner", owner)
                putInt("slot", slot)
                putBoolean("connected", connected)
            },
        )
    }
}
