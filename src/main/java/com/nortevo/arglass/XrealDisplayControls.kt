/*
 * Reads and writes XREAL display settings as floats, where a write may return null.
 */
package com.nortevo.arglass

interface XrealDisplayControls {
    val settings: List<XrealDisplaySetting>

    fun read(setting: XrealDisplaySetting): Float

    fun write(setting: XrealDisplaySetting, value: Float): Float?
}
