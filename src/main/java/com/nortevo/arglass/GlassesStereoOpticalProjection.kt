/*
 * Pairs left and right eye optical projections with the calibration width and height they belong
 * to.
 */
package com.nortevo.arglass

data class GlassesStereoOpticalProjection(
    val left: GlassesOpticalProjection,
    val right: GlassesOpticalProjection,
    val calibrationWidth: Int,
    val calibrationHeight: Int,
) {
    init {
        // Zero or negative sizes throw IllegalArgumentException at construction.
        require(calibrationWidth > 0 && calibrationHeight > 0)
    }
}
