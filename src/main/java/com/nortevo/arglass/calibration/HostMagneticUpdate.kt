/*
 * Bundles an optional host magnetometer calibration with its progress and a usable flag.
 */
package com.nortevo.arglass.calibration

import com.nortevo.arglass.ImuHostCalibrationProgress

internal data class HostMagneticUpdate(
    val calibration: HostMagneticCalibration?,
    val progress: ImuHostCalibrationProgress,
    val usable: Boolean,
)
