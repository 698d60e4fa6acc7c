package com.nortevo.arglass

/**
 * One output mode of the glasses' display.
 */
data class GlassesDisplayProfile(
    val id: String,
    val width: Int,
    val height: Int,
    val refreshRateHz: Int,
    val layout: GlassesDisplayLayout,
    val advertisedRefreshRatesHz: List<Int> = listOf(refreshRateHz),
    /** False where the device cannot report its mode back, so a write is trusted as sent. */
    val requiresDeviceModeReadback: Boolean = true,
    /** Whether Android's output must match width and height exactly. */
    val constrainsOutputDimensions: Boolean = true,
)
