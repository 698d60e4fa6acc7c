/*
 * Immutable crop setting. CONTAIN does not fill, FILL fills at full scale, and center fills with
 * clamped scales. enabled simply mirrors fillOutput.
 */
package com.nortevo.arctrl

class MirrorSourceCrop private constructor(
    val fillOutput: Boolean,
    val scaleX: Float,
    val scaleY: Float,
) {
    val enabled: Boolean
        get() = fillOutput

    companion object {
        val CONTAIN = MirrorSourceCrop(false, 1f, 1f)
        val FILL = MirrorSourceCrop(true, 1f, 1f)

        /**
         * Example: center(0f, 2f) gives scaleX 0.05 and scaleY 1.
         */
        fun center(scaleX: Float, scaleY: Float) =
            MirrorSourceCrop(
                true,
                scaleX.coerceIn(0.05f, 1f),
                scaleY.coerceIn(0.05f, 1f),
            )
    }
}
