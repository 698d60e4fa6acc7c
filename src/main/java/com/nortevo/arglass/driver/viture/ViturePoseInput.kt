/*
 * Both entry points end in normalized, which validates a w-first quaternion, scales it to unit
 * length and reorders it w-last before building a DevicePoseSample tagged with its source. The
 * Gen1 path first turns roll, pitch and yaw degrees into a quaternion.
 */
package com.nortevo.arglass.driver.viture

import com.nortevo.arglass.DevicePoseSample
import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps SDK-defined poses into runtime input: Gen1 Euler angles given in degrees and Gen2
 * OpenGL quaternions given as w, x, y, z.
 */
object ViturePoseInput {
    fun fromSdkEuler(
        time: Long,
        rollPitchYawDegrees: FloatArray,
        arrival: Long,
        report: ByteArray,
    ): DevicePoseSample? {
        // Input is refused when it is not exactly three angles or when any angle is NaN or
        // infinite.
        if (rollPitchYawDegrees.size != 3 || rollPitchYawDegrees.any { !it.isFinite() }) return null
        // Roll and pitch are negated but yaw is not, and each angle is halved as the half-angle
        // quaternion terms require.
        val x = Math.toRadians(-rollPitchYawDegrees[0].toDouble()) * 0.5
        val y = Math.toRadians(-rollPitchYawDegrees[1].toDouble()) * 0.5
        val z = Math.toRadians(rollPitchYawDegrees[2].toDouble()) * 0.5
        val sx = sin(x); val cx = cos(x); val sy = sin(y); val cy = cos(y); val sz = sin(z); val cz = cos(z)
        // The array holds w first, then the pitch-axis, yaw-axis and roll-axis terms, so
        // normalized's reorder puts them in its x, y and z slots; zero angles give (1, 0, 0, 0).
        return normalized(
            time,
            floatArrayOf(
                (cz * cy * cx + sz * sy * sx).toFloat(),
                (cz * sy * cx + sz * cy * sx).toFloat(),
                (sz * cy * cx - cz * sy * sx).toFloat(),
                (cz * cy * sx - sz * sy * cx).toFloat(),
            ),
            arrival,
            report,
            "viture.gen1.sdk-euler",
        )
    }

    fun fromOpenGlQuaternion(
        time: Long,
        wxyz: FloatArray,
        arrival: Long,
        report: ByteArray,
    ): DevicePoseSample? = normalized(
        time, wxyz, arrival, report, "viture.gen2.sdk-quaternion",
    )

    private fun normalized(
        time: Long,
        wxyz: FloatArray,
        arrival: Long,
        report: ByteArray,
        source: String,
    ): DevicePoseSample? {
        // Time must be positive, and the quaternion must have exactly four finite components.
        if (time <= 0L || wxyz.size != 4 || wxyz.any { !it.isFinite() }) return null
        val norm = kotlin.math.sqrt(wxyz.sumOf { it.toDouble() * it }.toFloat())
        // Inputs far from unit length are rejected rather than rescaled: a norm of 1.2 is divided
        // out, but a norm of 0.4 returns null.
        if (!norm.isFinite() || norm < 0.5f || norm > 1.5f) return null
        // Output order is x, y, z, w, and the report is copied so that later reuse of the caller's
        // buffer does not change the sample.
        return DevicePoseSample(
            time,
            floatArrayOf(wxyz[1] / norm, wxyz[2] / norm, wxyz[3] / norm, wxyz[0] / norm),
            arrival,
            source,
            report.copyOf(),
        )
    }
}
