/*
 * Content formats, each with a native integer code and a display label; only TWO_D_TO_3D uses
 * depth inference.
 */
package com.nortevo.arctrl

internal enum class StereoContentFormat(val nativeValue: Int, val label: String) {
    STEREO_FULL(0, "3D全宽"),
    STEREO_HALF(1, "3D半宽"),
    TWO_D(2, "2D"),
    TWO_D_TO_3D(3, "2D转3D"),
    ;

    val usesDepthInference: Boolean
        get() = this == TWO_D_TO_3D

    val canvasAspectRatio: Float
        get() = if (this == STEREO_FULL) 3.5555556f else 16f / 9f
}
