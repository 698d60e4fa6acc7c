/*
 * Bridges Android controllers, one optional virtual pad and remote controllers into a native
 * gamepad layer that has MAX_PADS numbered slots, which all three kinds share. An InputManager
 * listener admits suitable devices and gives each one a free slot. Key and motion events then fold
 * into that pad's button bitmask and eight-entry axis array, and Pad.send forwards them through
 * nativeState. While a navigation listener is set, native output is held at zero and the merged
 * pad state goes to that listener instead. Each time a slot frees up, the code rescans every
 * device and retries the virtual pad, so a controller that was refused earlier can take the slot.
 */
package io.nortevo.arlinux

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.withSign
import kotlin.ranges.coerceIn

class GamepadInput(
    context: Context,
    private val target: Target
) : InputManager.InputDeviceListener, AutoCloseable {

    private val manager = context.getSystemService(Context.INPUT_SERVICE) as InputManager

    /**
     * Axis layout follows motion(): 0 and 1 are the left stick, 2 is the left trigger, 3 and 4 are
     * the right stick, 5 is the right trigger, and 6 and 7 are the hat X and Y that send()
     * rebuilds.
     */
    private inner class Pad(val slot: Int) {
        var buttons = 0
        val axes = IntArray(8)
        /**
         * Hat values from D-pad keys and from hat axes are kept apart and summed in send(), so a
         * device that reports both still gives a value in -1..1; for example 1 + 1 is clamped to
         * 1.
         */
        var keyHatX = 0
        var keyHatY = 0
        var motionHatX = 0
        var motionHatY = 0

        fun send(routed: Boolean = false) {
            axes[6] = (keyHatX + motionHatX).coerceIn(-1, 1)
            axes[7] = (keyHatY + motionHatY).coerceIn(-1, 1)
            // Keep this pad muted until all of its buttons, sticks and hats are back in a neutral state.
            if (buttons == 0 && axes.take(6).all { abs(it) < 8192 } &&
                axes[6] == 0 && axes[7] == 0) awaitNeutral = false
            // The slot stays connected when inactive, but native code then gets zero buttons and
            // axes. This happens while navigating, while waiting for neutral, or when the Target
            // handled the event.
            val active = navigation == null && !awaitNeutral && !routed
            nativeState(slot, if (active) buttons else 0, if (active) axes else IntArray(8))
            sendNavigation()
        }
        /**
         * Set only by setNavigation and cleared only in send(); the neutral test allows stick and
         * trigger values below 8192, about a quarter of Short.MAX_VALUE.
         */
        var awaitNeutral = false
    }
    private val pads = SparseArray<Pad>()
    /**
     * Maps remote controller ids to their slots; these slots count as used in freeSlot().
     */
    private val remoteSlots = LinkedHashMap<Int, Int>()
    private var virtualPad: Pad? = null
    private var virtualRequested = false
    private var enabled = false
    private var navigation: GamepadOverlay.Listener? = null

    init {
        // Native start must succeed before any slot is connected; if it fails, the constructor
        // throws before registering the listener.
        if (!nativeStart(context.filesDir.absolutePath)) throw IllegalStateException("Cannot start gamepad bridge")
        manager.registerInputDeviceListener(this, Handler(Looper.getMainLooper()))
        // The listener reports only later changes, so devices that are already attached are
        // enumerated once here.
        manager.inputDeviceIds.forEach(::onInputDeviceAdded)
    }

    override fun onInputDeviceAdded(id: Int) {
        val device = manager.getInputDevice(id) ?: return
        // This guard matters because every rescan calls this method again for every device id.
        if (pads.indexOfKey(id) >= 0) return
        val keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B)
        val gamepad = device.supportsSource(InputDevice.SOURCE_JOYSTICK) &&
            device.getMotionRange(MotionEvent.AXIS_X) != null &&
            device.getMotionRange(MotionEvent.AXIS_Y) != null
        // A device is accepted either as a joystick with X and Y ranges or as a gamepad source
        // that reports both the A and B keys.
        val buttonOnly = device.supportsSource(InputDevice.SOURCE_GAMEPAD) &&
            keys.all { it }
        if (!gamepad && !buttonOnly) return
        // When all slots are taken, the device is not remembered; it can only get in through a
        // later rescan.
        val slot = freeSlot() ?: return
        pads.put(id, Pad(slot))
        nativeConnect(slot, true)
        Log.i(TAG, "Controller ${device.name} connected in slot $slot")
    }

    override fun onInputDeviceRemoved(id: Int) {
        // The freed slot may now go to a refused controller or the requested virtual pad.
        if (disconnectPhysical(id)) {
            manager.inputDeviceIds.forEach(::onInputDeviceAdded)
            connectVirtualIfAvailable()
        }
    }

    private fun disconnectPhysical(id: Int): Boolean {
        val pad = pads.get(id) ?: return false
        // Neutral state goes out before the disconnect, so native code does not keep the last held
        // input.
        nativeState(pad.slot, 0, IntArray(8))
        nativeConnect(pad.slot, false)
        pads.remove(id)
        sendNavigation()
        return true
    }
    /**
     * Re-adding can give the device a different slot, or none if it no longer qualifies; in that
     * case the virtual pad may take the slot.
     */
    override fun onInputDeviceChanged(id: Int) {
        disconnectPhysical(id)
        onInputDeviceAdded(id)
        connectVirtualIfAvailable()
    }

    fun hasPhysicalController(): Boolean = pads.size() > 0

    /**
     * Enabling changes nothing right away. Disabling zeroes the virtual slot for both the Target
     * and native code, then clears and resends every physical pad, which also clears awaitNeutral.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
        if (value) return
        virtualPad?.let {
            target.virtualState(it.slot, 0, IntArray(8))
            nativeState(it.slot, 0, IntArray(8))
        }
        for (i in 0 until pads.size()) {
            val pad = pads.valueAt(i)
            pad.buttons = 0
            pad.keyHatX = 0
            pad.keyHatY = 0
            pad.motionHatX = 0
            pad.motionHatY = 0
            pad.axes.fill(0)
            pad.send()
        }
    }

    /**
     * Every pad is muted until it returns to neutral, so an input held during the switch does not
     * reach the new receiver.
     */
    fun setNavigation(listener: GamepadOverlay.Listener?) {
        navigation = listener
        for (i in 0 until pads.size()) {
            pads.valueAt(i).awaitNeutral = true
            pads.valueAt(i).send()
        }
        sendNavigation()
    }

    /**
     * Buttons are ORed across pads. For axes 0, 1, 6 and 7, the last nonzero value in SparseArray
     * order, which is ascending device id, wins. Triggers and the right stick are not passed on.
     */
    private fun sendNavigation() {
        val listener = navigation ?: return
        var buttons = 0
        val axes = IntArray(8)
        for (i in 0 until pads.size()) {
            val pad = pads.valueAt(i)
            if (pad.awaitNeutral) continue
            buttons = buttons or pad.buttons
            for (axis in intArrayOf(0, 1, 6, 7)) if (pad.axes[axis] != 0) axes[axis] = pad.axes[axis]
        }
        listener.state(buttons, axes)
    }

    fun setVirtualConnected(connected: Boolean) {
        virtualRequested = connected
        if (!connected) {
            virtualPad?.let {
                target.virtualState(it.slot, 0, IntArray(8))
                nativeState(it.slot, 0, IntArray(8))
                nativeConnect(it.slot, false)
                virtualPad = null
                // Releasing the virtual slot lets a refused physical controller claim it.
                manager.inputDeviceIds.forEach(::onInputDeviceAdded)
            }
        } else connectVirtualIfAvailable()
    }

    private fun connectVirtualIfAvailable() {
        // Runs only while the virtual pad is requested and absent; when no slot is free, later
        // removals retry it.
        if (!virtualRequested || virtualPad != null) return
        val slot = freeSlot() ?: return
        virtualPad = Pad(slot)
        nativeConnect(slot, true)
    }

    /**
     * Returns the lowest unused slot, or null when all are used; with slots 0 and 2 taken, it
     * returns 1.
     */
    private fun freeSlot(): Int? = run {
        val used = BooleanArray(MAX_PADS)
        for (i in 0 until pads.size()) used[pads.valueAt(i).slot] = true
        virtualPad?.let { used[it.slot] = true }
        remoteSlots.values.forEach { used[it] = true }
        used.indexOfFirst { !it }.takeIf { it >= 0 }
    }

    fun remoteConnection(controller: Int, connected: Boolean) {
        if (connected) {
            // A duplicate connect is ignored. A connect with no free slot is dropped, and later
            // remoteState calls for that controller do nothing.
            if (remoteSlots.containsKey(controller)) return
            val slot = freeSlot() ?: return
            remoteSlots[controller] = slot
            nativeConnect(slot, true)
        } else {
            val slot = remoteSlots.remove(controller) ?: return
            disconnectRemoteSlot(slot)
            manager.inputDeviceIds.forEach(::onInputDeviceAdded)
            connectVirtualIfAvailable()
        }
    }

    private fun disconnectRemoteSlot(slot: Int) {
        val neutral = IntArray(8)
        target.virtualState(slot, 0, neutral)
        nativeState(slot, 0, neutral)
        nativeConnect(slot, false)
    }

    fun remoteState(controller: Int, buttons: Int, axes: IntArray) {
        remoteSlots[controller]?.let { sendVirtualState(it, buttons, axes) }
    }

    private fun sendVirtualState(slot: Int, buttons: Int, axes: IntArray) {
        // When the Target returns true, native code gets a neutral state for this slot.
        val suppressed = target.virtualState(slot, buttons, axes)
        nativeState(slot,
            if (suppressed) 0 else buttons,
            if (suppressed) IntArray(8) else axes)
    }

    fun virtualState(buttons: Int, axes: IntArray) {
        // Virtual input is dropped while disabled; remote input is not gated this way.
        if (enabled) virtualPad?.let { sendVirtualState(it.slot, buttons, axes) }
    }

    fun key(event: KeyEvent): Boolean {
        // Returns false for devices without a slot, so the caller can handle the event elsewhere.
        val pad = pads.get(event.deviceId) ?: return false
        val bit = when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> 0
            KeyEvent.KEYCODE_BUTTON_B -> 1
            KeyEvent.KEYCODE_BUTTON_X -> 2
            KeyEvent.KEYCODE_BUTTON_Y -> 3
            KeyEvent.KEYCODE_BUTTON_L1 -> 4
            KeyEvent.KEYCODE_BUTTON_R1 -> 5
            KeyEvent.KEYCODE_BUTTON_L2 -> 11
            KeyEvent.KEYCODE_BUTTON_R2 -> 12
            KeyEvent.KEYCODE_BUTTON_SELECT -> 6
            KeyEvent.KEYCODE_BUTTON_START -> 7
            KeyEvent.KEYCODE_BUTTON_MODE -> 8
            KeyEvent.KEYCODE_BUTTON_THUMBL -> 9
            KeyEvent.KEYCODE_BUTTON_THUMBR -> 10
            KeyEvent.KEYCODE_DPAD_LEFT -> 13
            KeyEvent.KEYCODE_DPAD_RIGHT -> 14
            KeyEvent.KEYCODE_DPAD_UP -> 15
            KeyEvent.KEYCODE_DPAD_DOWN -> 16
            else -> return enabled && navigation == null && !pad.awaitNeutral && target.key(event)
        }
        // Other actions, such as ACTION_MULTIPLE, are consumed without changing state.
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return true
        if (!enabled) return true
        val down = event.action == KeyEvent.ACTION_DOWN
        pad.buttons = if (down) pad.buttons or (1 shl bit) else pad.buttons and (1 shl bit).inv()
        // Right minus left: left alone gives -1, and both held gives 0. Bits 15 and 16 give up and
        // down the same way.
        pad.keyHatX = ((pad.buttons shr 14) and 1) - ((pad.buttons shr 13) and 1)
        pad.keyHatY = ((pad.buttons shr 16) and 1) - ((pad.buttons shr 15) and 1)
        val device = event.device ?: return true
        // Devices with no analog trigger axis get a full-scale trigger value from the L2 and R2
        // buttons.
        if (bit == 11 && device.getMotionRange(MotionEvent.AXIS_LTRIGGER) == null &&
            device.getMotionRange(MotionEvent.AXIS_BRAKE) == null) {
            pad.axes[2] = if (down) Short.MAX_VALUE.toInt() else 0
        }
        if (bit == 12 && device.getMotionRange(MotionEvent.AXIS_RTRIGGER) == null &&
            device.getMotionRange(MotionEvent.AXIS_GAS) == null) {
            pad.axes[5] = if (down) Short.MAX_VALUE.toInt() else 0
        }
        // The Target sees mapped buttons too; when it returns true, native code gets zeros for
        // this pad.
        pad.send(navigation == null && !pad.awaitNeutral && target.key(event))
        return true
    }

    fun motion(event: MotionEvent): Boolean {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false
        val pad = pads.get(event.deviceId) ?: return false
        if (!enabled || event.actionMasked != MotionEvent.ACTION_MOVE) return true
        val device = event.device ?: return true
        pad.axes[0] = axis(event, MotionEvent.AXIS_X, false)
        pad.axes[1] = axis(event, MotionEvent.AXIS_Y, false)
        // If RX is present, the right stick uses RX and RY; otherwise it uses Z and RZ.
        pad.axes[3] = axis(event, if (device.getMotionRange(MotionEvent.AXIS_RX) != null)
            MotionEvent.AXIS_RX else MotionEvent.AXIS_Z, false)
        pad.axes[4] = axis(event, if (device.getMotionRange(MotionEvent.AXIS_RX) != null)
            MotionEvent.AXIS_RY else MotionEvent.AXIS_RZ, false)
        val leftTrigger = if (device.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null) MotionEvent.AXIS_LTRIGGER
            else MotionEvent.AXIS_BRAKE
        val rightTrigger = if (device.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null) MotionEvent.AXIS_RTRIGGER
            else MotionEvent.AXIS_GAS
        // When no analog trigger exists, the trigger value is rebuilt from the button bit, so a
        // motion event does not undo the value that key() set.
        pad.axes[2] = if (device.getMotionRange(leftTrigger) != null) axis(event, leftTrigger, true)
            else if ((pad.buttons and (1 shl 11)) != 0) Short.MAX_VALUE.toInt() else 0
        pad.axes[5] = if (device.getMotionRange(rightTrigger) != null) axis(event, rightTrigger, true)
            else if ((pad.buttons and (1 shl 12)) != 0) Short.MAX_VALUE.toInt() else 0
        // Hat axes round to -1, 0 or 1.
        pad.motionHatX = event.getAxisValue(MotionEvent.AXIS_HAT_X).roundToInt()
        pad.motionHatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y).roundToInt()
        pad.send(navigation == null && !pad.awaitNeutral && target.motion(event))
        return true
    }

    override fun close() {
        // Remote slots are neutralized first. setEnabled(false) then neutralizes the virtual and
        // physical pads before the listener is removed and the native side stops.
        remoteSlots.values.forEach(::disconnectRemoteSlot)
        remoteSlots.clear()
        setEnabled(false)
        manager.unregisterInputDeviceListener(this)
        nativeStop()
        pads.clear()
    }

    /**
     * Sticks apply a centered dead zone: with range -1..1, flat 0.1 and value 0.55, (0.55 - 0.1) /
     * 0.9 = 0.5 gives 16384. Triggers apply the dead zone from the minimum: with range 0..1, flat
     * 0.1 and value 0.55, they also give 16384.
     */
    private fun axis(event: MotionEvent, axis: Int, trigger: Boolean): Int {
        val device = event.device ?: return 0
        // The range for the event's own source is preferred over the device-wide range.
        val range = device.getMotionRange(axis, event.source) ?: device.getMotionRange(axis) ?: return 0
        val value = event.getAxisValue(axis)
        if (!trigger) {
            val center = (range.min + range.max) * 0.5f
            val half = (range.max - range.min) * 0.5f
            val delta = value - center
            if (abs(delta) <= range.flat || half <= range.flat) return 0
            val normalized = ((abs(delta) - range.flat) / (half - range.flat)).coerceIn(0f, 1f)
            return (normalized.withSign(delta) * Short.MAX_VALUE).roundToInt()
        }
        if (range.range <= range.flat) return 0
        val normalized = (value - range.min) / (range.range)
        val flat = range.flat / range.range
        return (((normalized - flat) / (1f - flat)).coerceIn(0f, 1f) * Short.MAX_VALUE).roundToInt()
    }

    /**
     * Each callback returns true to mark the input as handled, which zeroes the native output for
     * that slot.
     */
    interface Target {
        fun key(event: KeyEvent): Boolean
        fun motion(event: MotionEvent): Boolean
        fun virtualState(slot: Int, buttons: Int, axes: IntArray): Boolean
    }

    companion object {
        private const val TAG = "ArlinuxGamepad"
        /**
         * Slots 0 to 3 are shared by physical, virtual and remote pads.
         */
        private const val MAX_PADS = 4
        @JvmStatic private external fun nativeStart(files: String): Boolean
        @JvmStatic private external fun nativeConnect(slot: Int, connected: Boolean)
        @JvmStatic private external fun nativeState(slot: Int, buttons: Int, axes: IntArray)
        @JvmStatic private external fun nativeStop()
    }
}
