/*
 * Implements LuciControls by turning each operation into IvrDisplayControls requests and parsing
 * the reply bytes. Every method synchronizes on the instance, so requests from different callers
 * do not interleave. readDeviceInfo reads two version fields from one reply and three strings
 * through selector requests; readDiagnostic returns raw reply bytes chosen by the enum.
 */
package com.nortevo.arglass.driver.luci

import com.nortevo.arglass.LuciControls
import com.nortevo.arglass.LuciDeviceInfo
import com.nortevo.arglass.LuciDiagnostic
import com.nortevo.arglass.LuciDisplayPreset
import com.nortevo.arglass.driver.ivr.IvrDisplayControls
import com.nortevo.arglass.driver.ivr.bytes
import com.nortevo.arglass.driver.ivr.unsigned

internal class LuciDisplayControls(private val controls: IvrDisplayControls) : LuciControls {
    @Synchronized
    override fun readDeviceInfo(): LuciDeviceInfo {
        val data = controls.request(0x01)
        // Needs 0x18 bytes, because the last version field reads up to offset 0x14 + 3 = 23.
        if (data.size < 0x18) throw IllegalStateException("Invalid LUCI device information length ${data.size}")
        // Produces byte 3 . byte 2 . the little-endian 16-bit value of bytes 0–1; bytes 05 01 02
        // 01 give "1.2.261".
        fun version(offset: Int) = "${data.unsigned(offset + 3)}.${data.unsigned(offset + 2)}.${data.unsigned(offset) or (data.unsigned(offset + 1) shl 8)}"
        fun serial(selector: Int): String {
            val selected = controls.request(0x7F, bytes(selector))
            // The reply must echo the selector in its first byte, otherwise it throws.
            if (selected.isEmpty() || selected.unsigned(0) != selector) {
                throw IllegalStateException("LUCI serial selector mismatch")
            }
            // The remaining bytes are read as ASCII, cut at the first NUL and trimmed.
            return String(
                bytes = selected.copyOfRange(1, selected.size),
                charset = Charsets.US_ASCII,
            ).substringBefore('\u0000').trim()
        }
        // Makes four requests in total: one for the versions, then selectors 1, 0 and 2.
        return LuciDeviceInfo(
            firmwareVersion = version(0x10),
            hardwareVersion = version(0x14),
            boardSerial = serial(1),
            productSerial = serial(0),
            hardwareInfo = serial(2),
        )
    }

    @Synchronized
    override fun readPreset(): LuciDisplayPreset {
        val value = controls.readPresetValue()
        // An unrecognised device value throws instead of falling back to a default.
        return LuciDisplayPreset.entries.firstOrNull { it.deviceValue == value }
            ?: throw IllegalStateException("LUCI returned unknown preset $value")
    }

    @Synchronized
    override fun writePreset(preset: LuciDisplayPreset): LuciDisplayPreset {
        // Returns the requested preset without reading it back.
        controls.writePresetValue(preset.deviceValue)
        return preset
    }

    @Synchronized
    override fun readBrightness(): Int = controls.readIvrBrightness()

    @Synchronized
    override fun writeBrightness(value: Int): Int = controls.writeIvrBrightness(value)

    @Synchronized
    override fun readDiagnostic(query: LuciDiagnostic): ByteArray = when (query) {
        LuciDiagnostic.DEVICE_STATUS -> controls.request(0x02)
        LuciDiagnostic.SENSOR_SETTINGS -> controls.request(0x40)
        LuciDiagnostic.SAMPLING_RATE -> controls.request(0x41)
        LuciDiagnostic.LCD_MODE -> controls.request(0x47)
        LuciDiagnostic.LCD_SETTINGS -> controls.readPanelSettings()
        LuciDiagnostic.POWER_MODE -> controls.request(0x46)
        LuciDiagnostic.PROXIMITY_SETTINGS -> controls.request(0x49)
        LuciDiagnostic.PROXIMITY -> controls.request(0x4A)
        LuciDiagnostic.TEMPERATURE -> controls.request(0x4B)
        LuciDiagnostic.CALIBRATION_1 -> controls.request(0x45, bytes(1))
        LuciDiagnostic.CALIBRATION_2 -> controls.request(0x45, bytes(2))
        LuciDiagnostic.CALIBRATION_4 -> controls.request(0x45, bytes(4))
    }
}
