/*
 * Integer read and write pairs for brightness and a preset id, where each write also returns an
 * Int.
 */
package com.nortevo.arglass

interface ArparaControls {
    fun readBrightness(): Int
    fun writeBrightness(value: Int): Int
    fun readPresetId(): Int
    fun writePresetId(value: Int): Int
}
