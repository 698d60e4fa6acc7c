package com.nortevo.arglass

/** The IMU axes a model delivers and the calibration it arrives with. */
data class ImuTrackingSupport(
    val axisCount: Int,
    val calibrationState: ImuCalibrationState,
)
