package com.nortevo.arglass.driver.xreal.xbx

import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.driver.xreal.XrealMcuDisplayModeProtocol

/**
 * The XBX MCU display-mode values. No XBX mode table is known, so no profile is
 * declared and none can be encoded.
 */
internal object XrealXbxDisplayModeProtocol : XrealMcuDisplayModeProtocol {
    override val profiles: List<GlassesDisplayProfile> = emptyList()
    override val queryPayloadBytes: Int = 0
    override val setPayloadBytes: Int = 0

    override fun encodeProfile(profile: GlassesDisplayProfile): Int? = null

    override fun decodeProfile(value: Int): GlassesDisplayProfile =
        throw IllegalArgumentException("Unknown XBX display mode $value")
}
