package com.nortevo.arglass

/**
 * The tangents of one eye's view frustum, where they came from, and the output size they were
 * measured for (null when any output size fits).
 */
data class GlassesOpticalProjection(
    val tangents: GlassesTangentFov,
    val source: GlassesProjectionSource,
    val sourceId: String,
    val outputWidth: Int? = null,
    val outputHeight: Int? = null,
)
