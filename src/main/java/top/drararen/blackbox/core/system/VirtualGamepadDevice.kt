package top.drararen.blackbox.core.system

import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.MotionEvent

/** The InputDevice a sandbox gamepad slot shows to guests: the axes and buttons HostedGamepad sends. */
object VirtualGamepadDevice {
    private val STICKS = intArrayOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)
    private val TRIGGERS = intArrayOf(
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS,
    )
    private val HATS = intArrayOf(MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y)

    fun create(id: Int, slot: Int): InputDevice {
        val source = InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK
        val builder = InputDevice.Builder()
            .setId(id)
            .setGeneration(1)
            .setControllerNumber(slot + 1)
            .setName("Sandbox Controller ${slot + 1}")
            .setDescriptor("top.drararen.blackbox.gamepad.$slot")
            .setExternal(true)
            .setSources(source)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
            .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD))
        STICKS.forEach { builder.addMotionRange(it, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f) }
        TRIGGERS.forEach { builder.addMotionRange(it, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f) }
        HATS.forEach { builder.addMotionRange(it, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f) }
        return builder.build()
    }
}
