/*
 * Tracks a calibration level for each IMU sensor, each starting at NONE.
 */
package com.nortevo.arglass

data class ImuCalibrationState(
    val accelerometer: ImuCalibrationLevel = ImuCalibrationLevel.NONE,
    val gyroscope: ImuCalibrationLevel = ImuCalibrationLevel.NONE,
    val magnetometer: ImuCalibrationLevel = ImuCalibrationLevel.NONE,
) {
    /**
     * Compares by enum declaration order, so the weakest sensor decides: FACTORY, FACTORY,
     * HOST_ESTIMATED satisfies HOST_ESTIMATED but not FACTORY.
     */
    fun satisfies(requirement: ImuCalibrationLevel): Boolean =
        accelerometer >= requirement && gyroscope >= requirement && magnetometer >= requirement
}
