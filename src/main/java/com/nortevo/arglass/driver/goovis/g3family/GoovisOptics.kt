package com.nortevo.arglass.driver.goovis.g3family

import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.GlassesProjectionSource
import com.nortevo.arglass.GlassesTangentFov
import kotlin.math.sqrt
import kotlin.math.tan

/** Goovis G3-family glasses optics. */
object GoovisOptics {
    /**
     * Symmetric nominal projection spanning the full panel aspect (16:9),
     * derived from the nominal display diagonal of each model. This is a
     * `nominal_spec_approximation` -- it is not measured.
     */
    fun nominal(kind: GoovisModelKind): GlassesOpticalProjection {
        val diagonalDegrees = when (kind) {
            GoovisModelKind.G3 -> 65.0
            GoovisModelKind.G3X, GoovisModelKind.G3XP -> 52.0
            GoovisModelKind.A1 -> 40.0
        }
        val aspect = 16.0 / 9.0
        // The diagonal half-tangent is split across a 16:9 rectangle. For G3 (65°),
        // tan(32.5°)≈0.637 divided by sqrt(1+(16/9)²)≈2.040 gives ≈0.312 vertically and ≈0.555
        // horizontally.
        val halfTangentY = (
            tan(Math.toRadians(diagonalDegrees) / 2.0) /
                sqrt(1.0 + aspect * aspect)
            ).toFloat()
        // The horizontal half-extent is the vertical one scaled by the panel aspect.
        val halfTangentX = (halfTangentY * aspect).toFloat()
        return GlassesOpticalProjection(
            GlassesTangentFov(
                -halfTangentX,
                halfTangentX,
                halfTangentY,
                -halfTangentY,
            ),
            GlassesProjectionSource.NOMINAL_SPEC_APPROXIMATION,
            "goovis.${kind.name.lowercase()}.nominal-diagonal-" +
                diagonalDegrees.toInt() + "-degrees.full-panel",
        )
    }
}
