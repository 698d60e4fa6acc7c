/*
 * Pairs a display profile with its MCU protocol integer.
 */
package com.nortevo.arglass.driver.xreal

import com.nortevo.arglass.GlassesDisplayProfile

internal data class XrealMcuDisplayProfileEntry(
    val protocolValue: Int,
    val profile: GlassesDisplayProfile,
)
