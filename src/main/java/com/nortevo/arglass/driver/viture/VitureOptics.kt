/*
 * Computes a symmetric nominal tangent field of view for a VITURE panel from a diagonal angle
 * fixed per product ID and the requested output aspect ratio.
 */
package com.nortevo.arglass.driver.viture

import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.GlassesProjectionSource
import com.nortevo.arglass.GlassesTangentFov
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Nominal optical projections derived from each product's diagonal field of view.
 */
object VitureOptics {
    fun nominal(
        productId: Int,
        width: Int,
        height: Int,
        constrainOutput: Boolean = true,
    ): GlassesOpticalProjection {
        // An unknown product ID throws IllegalStateException here, before the size check runs.
        val diag = when (productId) {
            0x1011, 0x1013, 0x1015, 0x1017, 0x101b -> 43.0
            0x1019, 0x101d -> 46.0
            0x1101, 0x1104, 0x1121, 0x1141, 0x1151 -> 52.0
            0x1131, 0x1301 -> 50.0
            0x1201, 0x1211 -> 58.0
            else -> error("Unknown VITURE optical model")
        }
        require(width > 0 && height > 0)
        val aspect = width.toDouble() / height
        // The tangent of half the diagonal is split across the aspect so that tx² + ty² =
        // tan²(diag/2); for 1920×1080 at 46°, tan 23° ≈ 0.4245 and sqrt(1 + 1.778²) ≈ 2.040,
        // giving ty ≈ 0.208 and tx ≈ 0.370.
        val ty = (tan(Math.toRadians(diag) / 2.0) / sqrt(1.0 + aspect * aspect)).toFloat()
        val tx = (ty * aspect).toFloat()
        // Output width and height are set only when constrainOutput is true; otherwise both are
        // null.
        return GlassesOpticalProjection(
            tangents = GlassesTangentFov(-tx, tx, ty, -ty),
            source = GlassesProjectionSource.NOMINAL_SPEC_APPROXIMATION,
            sourceId = "viture.${productId.toString(16)}.nominal-diagonal-${diag.toInt()}-degrees." +
                    "full-panel",
            outputWidth = width.takeIf { constrainOutput },
            outputHeight = height.takeIf { constrainOutput },
        )
    }
}
