/*
 * Pairs an edid value and an input mode as one value type.
 */
package com.nortevo.arglass.driver.xreal.onefamily

internal data class XrealOneDisplayModeCommand(
    val edid: Int,
    val inputMode: Int,
)
