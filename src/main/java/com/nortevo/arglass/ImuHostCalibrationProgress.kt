/*
 * Snapshot of host IMU calibration progress: phase, accepted versus required samples, orientation
 * coverage and rejected disturbance samples, unchecked.
 */
package com.nortevo.arglass

data class ImuHostCalibrationProgress(
    val phase: ImuHostCalibrationPhase,
    val acceptedSamples: Int,
    val requiredSamples: Int,
    val orientationCoverage: Float,
    val rejectedDisturbanceSamples: Int,
)
