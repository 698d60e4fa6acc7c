package com.nortevo.arglass.driver.xreal.xbx

import com.nortevo.arglass.ImuCalibrationLevel
import com.nortevo.arglass.ImuCalibrationState

internal object XrealXbxCalibration {
    /** XBX glasses report all three sensors factory-calibrated. */
    val FACTORY_CALIBRATION = ImuCalibrationState(
        accelerometer = ImuCalibrationLevel.FACTORY,
        gyroscope = ImuCalibrationLevel.FACTORY,
        magnetometer = ImuCalibrationLevel.FACTORY,
    )
}
