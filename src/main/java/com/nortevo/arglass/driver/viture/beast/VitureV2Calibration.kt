package com.nortevo.arglass.driver.viture.beast

import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuRawCalibrationPayload

/**
 * The Gen2 factory calibration records read from the glasses. Only the optical record has a
 * known layout ([VitureV2OpticalCalibration]); the IMU records are kept as raw payloads.
 */
internal class VitureV2Calibration private constructor(
    private val records: List<Pair<Int, ByteArray>>,
    private val optical: ByteArray?,
) {
    fun publicData(): ImuCalibrationData = ImuCalibrationData.unavailable().copy(
        rawPayloads = records.map { (command, bytes) ->
            ImuRawCalibrationPayload(FORMAT, command, bytes.copyOf())
        },
        stereoProjection = VitureV2OpticalCalibration.parse(optical),
    )

    companion object {
        private const val FORMAT = "viture.v2-calibration"

        /** Records are given in read order: IMU, magnetometer, gyroscope and accelerometer thermal, magnetometer thermal, optical. */
        fun parse(
            imu: ByteArray,
            magnetometer: ByteArray?,
            gyroscopeTemperature: ByteArray?,
            accelerometerTemperature: ByteArray?,
            magnetometerTemperature: ByteArray?,
            optical: ByteArray?,
        ): VitureV2Calibration = VitureV2Calibration(
            listOf(imu, magnetometer, gyroscopeTemperature, accelerometerTemperature, magnetometerTemperature)
                .mapIndexedNotNull { index, bytes -> bytes?.let { index to it } },
            optical,
        )
    }
}
