/*
 * Bundles the width, height, refresh rate in hertz and layout requested for the display.
 */
package com.nortevo.arglass

public data class GlassesDisplayRequest(
    val width: Int,
    val height: Int,
    val refreshRateHz: Int,
    val layout: GlassesDisplayLayout,
)
