/*
 * Builds one display profile entry so that the command and the profile share the same EDID value.
 */
package com.nortevo.arglass.driver.xreal.onefamily

import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile

/**
 * The profile id is the prefix followed by the EDID, so the prefix "one-" with edid 3 gives
 * "one-3". The advertised rates default to the single mode rate, so 60 Hz gives [60].
 */
internal fun xrealOneDisplayProfile(
    profileIdPrefix: String,
    edid: Int,
    inputMode: Int,
    width: Int,
    height: Int,
    refreshRateHz: Int,
    layout: GlassesDisplayLayout,
    advertisedRefreshRatesHz: List<Int> = listOf(refreshRateHz),
) = XrealOneDisplayProfileEntry(
    command = XrealOneDisplayModeCommand(edid = edid, inputMode = inputMode),
    profile = GlassesDisplayProfile(
        id = profileIdPrefix + edid,
        width = width,
        height = height,
        refreshRateHz = refreshRateHz,
        layout = layout,
        advertisedRefreshRatesHz = advertisedRefreshRatesHz,
    ),
)
