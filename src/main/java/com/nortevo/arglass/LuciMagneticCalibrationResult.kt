package com.nortevo.arglass

/** One Luci magnetometer reading with the host calibration's progress and current estimate. */
data class LuciMagneticCalibrationResult(
    val magneticField: FloatArray,
    val progress: ImuHostCalibrationProgress,
    val calibration: ImuCalibrationData?,
)
