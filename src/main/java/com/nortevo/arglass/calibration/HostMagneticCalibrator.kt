package com.nortevo.arglass.calibration

import com.nortevo.arglass.ImuHostCalibrationPhase
import com.nortevo.arglass.ImuHostCalibrationProgress
import kotlin.math.sqrt

/**
 * Estimates a hard-iron bias and a per-axis soft-iron scale from magnetometer readings (µT) taken
 * while the wearer turns the glasses. The estimate is offered once enough readings cover enough
 * directions around the current centre.
 */
internal class HostMagneticCalibrator {
    private val min = FloatArray(3)
    private val max = FloatArray(3)
    private var accepted = 0
    private var rejected = 0
    private val octants = BooleanArray(8)

    fun reset() {
        accepted = 0
        rejected = 0
        octants.fill(false)
    }

    fun update(sensor: FloatArray): HostMagneticUpdate {
        val magnitude = sqrt(sensor.sumOf { (it * it).toDouble() }).toFloat()
        // Non-finite readings and fields far above the Earth's are disturbances, not samples.
        val disturbed = sensor.size != 3 || !magnitude.isFinite() || magnitude > MAX_FIELD_MICROTESLA
        if (disturbed) {
            rejected++
        } else {
            for (axis in 0..2) {
                if (accepted == 0 || sensor[axis] < min[axis]) min[axis] = sensor[axis]
                if (accepted == 0 || sensor[axis] > max[axis]) max[axis] = sensor[axis]
            }
            accepted++
            val center = FloatArray(3) { (min[it] + max[it]) / 2f }
            var octant = 0
            for (axis in 0..2) if (sensor[axis] >= center[axis]) octant = octant or (1 shl axis)
            octants[octant] = true
        }
        val coverage = octants.count { it } / octants.size.toFloat()
        val ready = accepted >= REQUIRED_SAMPLES && coverage >= REQUIRED_COVERAGE
        val phase = when {
            disturbed -> ImuHostCalibrationPhase.DISTURBED
            ready -> ImuHostCalibrationPhase.READY
            else -> ImuHostCalibrationPhase.COLLECTING
        }
        val progress = ImuHostCalibrationProgress(phase, accepted, REQUIRED_SAMPLES, coverage, rejected)
        return HostMagneticUpdate(if (ready) estimate() else null, progress, ready && !disturbed)
    }

    private fun estimate(): HostMagneticCalibration? {
        val radii = FloatArray(3) { (max[it] - min[it]) / 2f }
        if (radii.any { it <= 0f }) return null
        val mean = radii.average().toFloat()
        val matrix = FloatArray(9)
        for (axis in 0..2) matrix[axis * 4] = mean / radii[axis]
        return HostMagneticCalibration(FloatArray(3) { (min[it] + max[it]) / 2f }, matrix)
    }

    private companion object {
        const val REQUIRED_SAMPLES = 200
        const val REQUIRED_COVERAGE = 0.75f
        const val MAX_FIELD_MICROTESLA = 1000f
    }
}
