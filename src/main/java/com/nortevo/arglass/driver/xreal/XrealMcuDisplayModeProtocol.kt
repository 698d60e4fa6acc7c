/*
 * Defines what each MCU display-mode protocol provides: its supported profiles, the payload sizes
 * for query and set commands, and a mapping between profiles and protocol integers. encodeProfile
 * returns null for a profile it cannot encode. The helper below builds an entry whose id is the
 * prefix followed by the value, so prefix "m" with 3 gives "m3".
 */
package com.nortevo.arglass.driver.xreal

import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile

internal interface XrealMcuDisplayModeProtocol {
    val profiles: List<GlassesDisplayProfile>
    val queryPayloadBytes: Int
    val setPayloadBytes: Int

    fun encodeProfile(profile: GlassesDisplayProfile): Int?
    fun decodeProfile(value: Int): GlassesDisplayProfile

    /**
     * By default only status 0 is accepted, whatever the value.
     */
    fun acceptsSetStatus(value: Int, status: Int): Boolean = status == 0
}

internal fun xrealMcuDisplayProfile(
    profileIdPrefix: String,
    protocolValue: Int,
    width: Int,
    height: Int,
    refreshRateHz: Int,
    layout: GlassesDisplayLayout,
) = XrealMcuDisplayProfileEntry(
    protocolValue = protocolValue,
    profile = GlassesDisplayProfile(
        id = "$profileIdPrefix$protocolValue",
        width = width,
        height = height,
        refreshRateHz = refreshRateHz,
        layout = layout,
    ),
)
