package com.nortevo.arglass

/**
 * refreshRate is a Float, so equality needs exact float matches.
 */
data class DisplayResolution(
    val displayId: Int,
    val name: String,
    val width: Int,
    val height: Int,
    val refreshRate: Float,
)
