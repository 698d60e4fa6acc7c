/*
 * Declares reads and writes of brightness and preset, with each write returning a value, plus a
 * raw diagnostic query and a device info read.
 */
package com.nortevo.arglass

interface LuciControls {
    fun readDiagnostic(query: LuciDiagnostic): ByteArray
    fun readBrightness(): Int
    fun writeBrightness(value: Int): Int
    fun readPreset(): LuciDisplayPreset
    fun writePreset(preset: LuciDisplayPreset): LuciDisplayPreset
    fun readDeviceInfo(): LuciDeviceInfo
}
