/*
 * Describes IMU calibration for these glasses as factory-level for all three sensors. The device
 * applies its own factory correction, so the published data carries zero biases and marks every
 * correction as applied by the device. Any raw factory configuration bytes are attached as an
 * opaque payload.
 */
package com.nortevo.arglass.driver.xreal.onefamily

import com.nortevo.arglass.ImuAppliedCorrections
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuCalibrationLevel
import com.nortevo.arglass.ImuCalibrationSource
import com.nortevo.arglass.ImuCalibrationState
import com.nortevo.arglass.ImuRawCalibrationPayload

/**
 * STATE is shared with the driver's identify, so the advertised tracking support and the published
 * calibration data report the same levels.
 */
internal object XrealOneFactoryCalibration {
    val STATE = ImuCalibrationState(
        gyroscope = ImuCalibrationLevel.FACTORY,
        accelerometer = ImuCalibrationLevel.FACTORY,
        magnetometer = ImuCalibrationLevel.FACTORY
    )

    /**
     * Biases are three-element zero arrays because parametersAppliedByDevice is true, so the host
     * adds no correction of its own. A null factoryConfiguration gives an empty rawPayloads list
     * through listOfNotNull.
     */
    fun publicData(factoryConfiguration: ByteArray? = null): ImuCalibrationData =
        ImuCalibrationData(
            source = ImuCalibrationSource.DEVICE_FACTORY,
            state = STATE,
            gyroscopeBiasRadiansPerSecond = FloatArray(3),
            accelerometerBiasMetersPerSecondSquared = FloatArray(3),
            magnetometerBias = null,
            parametersAppliedByDevice = true,
            rawPayloads = listOfNotNull(
                factoryConfiguration?.let {
                    // copyOf detaches the payload from the caller's array, so later writes to that
                    // array do not change the published bytes.
                    ImuRawCalibrationPayload(
                        format = "xreal.factory-json",
                        id = 0x271F,
                        bytes = it.copyOf(),
                    )
                }
            ),
            appliedCorrections = ImuAppliedCorrections(
                accelerometer = true,
                gyroscope = true,
                magnetometer = true,
                gyroscopeTemperature = true,
                gyroscopeAccelerationSensitivity = true
            )
        )
}
