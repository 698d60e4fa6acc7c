/*
 * Reads and writes panel values through the supplied exchange function. Each write is confirmed by
 * reading the value back and fails through check if it differs. The helpers below build byte
 * payloads, read unsigned bytes and validate the 10-byte panel-settings reply that the transport
 * probe also uses.
 */
package com.nortevo.arglass.driver.ivr

internal class IvrDisplayControls(private val exchange: (Int, ByteArray) -> ByteArray) {
    fun request(command: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        exchange(command, payload)

    /**
     * Brightness is byte 9 of the validated left-eye panel-settings reply.
     */
    fun readIvrBrightness(): Int = readPanelSettings().unsigned(BRIGHTNESS_OFFSET)

    fun writeIvrBrightness(value: Int): Int {
        require(value in 0..255)
        request(0x89, bytes(BOTH_EYES, value))
        return readIvrBrightness().also {
            check(it == value) { "brightness readback: $it" }
        }
    }

    /**
     * single throws unless the reply body is exactly one byte.
     */
    fun readPresetValue(): Int = request(0x50).single().toInt() and 0xFF

    fun writePresetValue(value: Int): Int {
        require(value in 0..255)
        request(0xA1, bytes(value))
        return readPresetValue().also {
            check(it == value) { "preset readback: $it" }
        }
    }

    fun readPanelSettings(): ByteArray = request(READ_PANEL_SETTINGS, bytes(LEFT_EYE))
        .also { validatePanelSettings(it) }

    private companion object {
        const val BOTH_EYES = 0x03
        const val BRIGHTNESS_OFFSET = 9
    }
}

internal fun validatePanelSettings(reply: ByteArray) {
    check(reply.size == 10 && reply.unsigned(0) == LEFT_EYE) { "Invalid LCD settings response" }
}

internal fun bytes(vararg values: Int): ByteArray = ByteArray(values.size) { values[it].toByte() }

internal fun ByteArray.unsigned(index: Int): Int = this[index].toInt() and 0xFF

internal const val READ_PANEL_SETTINGS = 0x48

internal const val LEFT_EYE = 1
