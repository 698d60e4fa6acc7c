/*
 * Five independent flags recording which accelerometer, gyroscope and magnetometer corrections
 * were applied.
 */
package com.nortevo.arglass

data class ImuAppliedCorrections(
    val accelerometer: Boolean,
    val gyroscope: Boolean,
    val magnetometer: Boolean,
    val gyroscopeTemperature: Boolean,
    val gyroscopeAccelerationSensitivity: Boolean,
)
