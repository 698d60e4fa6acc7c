package com.nortevo.arglass.driver.xreal.onefamily

import com.nortevo.arglass.GlassesDisplayProfile

/**
 * Converts between device EDID values and display profiles. By default one write is made, and it
 * must be read back.
 */
internal interface XrealOneDpDisplayModeProtocol {
    val profiles: List<GlassesDisplayProfile>

    /** Whether the input mode must be read back after it is written. */
    val requireInputModeReadback: Boolean
        get() = true

    /** Maximum number of input-mode writes. */
    val inputModeWriteAttempts: Int
        get() = 1

    fun decodeProfile(edid: Int): GlassesDisplayProfile
    fun encodeProfile(profile: GlassesDisplayProfile): XrealOneDisplayModeCommand
}
