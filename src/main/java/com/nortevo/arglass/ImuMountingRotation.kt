/*
 * Holds a mounting rotation as an x, y, z, w quaternion, checked on construction to be finite and
 * of unit length.
 */
package com.nortevo.arglass

import kotlin.math.abs

public data class ImuMountingRotation(
    public val x: Float,
    public val y: Float,
    public val z: Float,
    public val w: Float
) {
    init {
        require(x.isFinite() && y.isFinite() && z.isFinite() && w.isFinite())
        val lengthSquared = x.toDouble() * x + y.toDouble() * y +
            z.toDouble() * z + w.toDouble() * w
        // The tolerance applies to squared length, so 1.0005 passes and 1.002 throws.
        require(abs(lengthSquared - 1.0) <= 0.001) {
            "Mounting rotation must be unit length"
        }
    }

    public fun toXyzw(): FloatArray = floatArrayOf(x, y, z, w)
}
