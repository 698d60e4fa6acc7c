/*
 * Phases of host-side IMU calibration: collecting samples, disturbed, or ready.
 */
package com.nortevo.arglass

enum class ImuHostCalibrationPhase { COLLECTING, DISTURBED, READY }
