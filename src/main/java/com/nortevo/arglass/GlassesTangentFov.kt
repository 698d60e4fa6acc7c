/*
 * Holds left, right, top and bottom field-of-view bounds as plain floats, with no range or sign
 * checks.
 */
package com.nortevo.arglass

data class GlassesTangentFov(
    val left: Float,
    val right: Float,
    val top: Float,
    val bottom: Float,
)
