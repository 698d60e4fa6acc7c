/*
 * Holds a factory IMU calibration read from the glasses as two correction matrices and two bias
 * vectors, and checks their shapes and values on construction. publicData turns them into the
 * shared ImuCalibrationData form: device factory data at factory level, every received packet
 * attached as a raw payload with one format and id, and no correction reported as applied. When no
 * usable calibration exists, the companion builds the unavailable form but still keeps the packets
 * and mounting.
 */
package com.nortevo.arglass.driver.rayneo.airfamily

import com.nortevo.arglass.ImuAppliedCorrections
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuCalibrationLevel
import com.nortevo.arglass.ImuCalibrationSource
import com.nortevo.arglass.ImuCalibrationState
import com.nortevo.arglass.ImuMountingCalibration
import com.nortevo.arglass.ImuRawCalibrationPayload
import com.nortevo.arglass.ImuTemperatureBiasUsage
import kotlin.math.abs

internal data class RayneoGeminiCalibration(
    val accelerometerMatrix: FloatArray,
    val accelerometerBias: FloatArray,
    val gyroscopeMatrix: FloatArray,
    val gyroscopeBias: FloatArray
) {
    /**
     * Construction fails with IllegalArgumentException unless each matrix has 9 elements and each
     * bias has 3.
     */
    init {
        require(
            accelerometerMatrix.size == 9 &&
                gyroscopeMatrix.size == 9 &&
                accelerometerBias.size == 3 &&
                gyroscopeBias.size == 3
        )
        // The magnitude test rejects NaN, since any comparison with NaN is false, and both
        // infinities, whose absolute value exceeds Float.MAX_VALUE.
        require(
            listOf(
                accelerometerMatrix,
                accelerometerBias,
                gyroscopeMatrix,
                gyroscopeBias
            ).all { values -> values.all { value -> abs(value) <= Float.MAX_VALUE } }
        )
    }

    /**
     * Every array and packet is copied, so later changes to the returned data cannot reach this
     * instance, nor the reverse.
     */
    fun publicData(packets: List<ByteArray>): ImuCalibrationData =
        ImuCalibrationData(
            source = ImuCalibrationSource.DEVICE_FACTORY,
            state = ImuCalibrationState(
                ImuCalibrationLevel.FACTORY,
                ImuCalibrationLevel.FACTORY
            ),
            accelerometerBiasMetersPerSecondSquared = accelerometerBias.copyOf(),
            gyroscopeBiasRadiansPerSecond = gyroscopeBias.copyOf(),
            accelerometerCorrectionMatrix = accelerometerMatrix.copyOf(),
            gyroscopeCorrectionMatrix = gyroscopeMatrix.copyOf(),
            rawPayloads = packets.map { packet ->
                ImuRawCalibrationPayload(
                    format = "rayneo.gemini-calibration-read",
                    id = 0x94,
                    bytes = packet.copyOf()
                )
            },
            mounting = rayneoMounting,
            appliedCorrections = ImuAppliedCorrections(
                accelerometer = false,
                gyroscope = false,
                magnetometer = false,
                gyroscopeTemperature = false,
                gyroscopeAccelerationSensitivity = false
            ),
            temperatureBiasUsage = ImuTemperatureBiasUsage.REFERENCE_ONLY
        )

    companion object {
        // Only rawPayloads and mounting differ from ImuCalibrationData.unavailable(), and an empty
        // packet list yields no raw payloads.
        fun unavailable(packets: List<ByteArray>): ImuCalibrationData =
            ImuCalibrationData.unavailable().copy(
                rawPayloads = packets.map { packet ->
                    ImuRawCalibrationPayload(
                        format = "rayneo.gemini-calibration-read",
                        id = 0x94,
                        bytes = packet.copyOf()
                    )
                },
                mounting = rayneoMounting
            )
    }
}
