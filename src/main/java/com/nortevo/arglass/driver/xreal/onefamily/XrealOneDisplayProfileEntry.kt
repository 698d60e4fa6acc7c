/*
 * Pairs a display profile with the EDID and input-mode command that selects it.
 */
package com.nortevo.arglass.driver.xreal.onefamily

import com.nortevo.arglass.GlassesDisplayProfile

internal data class XrealOneDisplayProfileEntry(
    val command: XrealOneDisplayModeCommand,
    val profile: GlassesDisplayProfile,
)
