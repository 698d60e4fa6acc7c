package com.nortevo.arglass

/**
 * IMU calibration as published to trackers. Vectors hold x, y, z; matrices are 3x3 row-major.
 * Array fields compare by reference; use [snapshot] to hand out copies.
 */
data class ImuCalibrationData(
    val source: ImuCalibrationSource,
    val state: ImuCalibrationState,
    val accelerometerBiasMetersPerSecondSquared: FloatArray? = null,
    val gyroscopeBiasRadiansPerSecond: FloatArray? = null,
    val magnetometerBias: FloatArray? = null,
    val gyroscopeTemperatureBiases: List<TemperatureGyroscopeBias> = emptyList(),
    val accelerometerCorrectionMatrix: FloatArray? = null,
    val gyroscopeCorrectionMatrix: FloatArray? = null,
    val magnetometerCorrectionMatrix: FloatArray? = null,
    /** True when the device already applies its calibrated parameters before reporting. */
    val parametersAppliedByDevice: Boolean = false,
    val allowUncalibratedMagnetometer: Boolean = false,
    val rawPayloads: List<ImuRawCalibrationPayload> = emptyList(),
    val mounting: ImuMountingCalibration? = null,
    val appliedCorrections: ImuAppliedCorrections = NONE_APPLIED,
    val temperatureBiasUsage: ImuTemperatureBiasUsage = ImuTemperatureBiasUsage.REFERENCE_ONLY,
    val gyroscopeAccelerationSensitivityMatrix: FloatArray? = null,
    val magneticCorrectionStage: ImuMagneticCorrectionStage = ImuMagneticCorrectionStage.TRACKING_INPUT,
    val noiseRecords: List<ImuNoiseRecord> = emptyList(),
    val stereoProjection: GlassesStereoOpticalProjection? = null,
) {
    /**
     * The corrections the samples already carry: those marked applied, plus, when the device
     * applies its parameters, every calibrated one it holds.
     */
    fun effectiveAppliedCorrections(): ImuAppliedCorrections {
        if (!parametersAppliedByDevice) return appliedCorrections
        return ImuAppliedCorrections(
            accelerometer = appliedCorrections.accelerometer ||
                state.accelerometer != ImuCalibrationLevel.NONE,
            gyroscope = appliedCorrections.gyroscope || state.gyroscope != ImuCalibrationLevel.NONE,
            magnetometer = appliedCorrections.magnetometer ||
                state.magnetometer != ImuCalibrationLevel.NONE,
            gyroscopeTemperature = appliedCorrections.gyroscopeTemperature ||
                gyroscopeTemperatureBiases.isNotEmpty(),
            gyroscopeAccelerationSensitivity = appliedCorrections.gyroscopeAccelerationSensitivity ||
                gyroscopeAccelerationSensitivityMatrix != null,
        )
    }

    /** A deep copy, so later changes to this record's arrays do not reach the copy. */
    fun snapshot(): ImuCalibrationData = copy(
        accelerometerBiasMetersPerSecondSquared = accelerometerBiasMetersPerSecondSquared?.copyOf(),
        gyroscopeBiasRadiansPerSecond = gyroscopeBiasRadiansPerSecond?.copyOf(),
        magnetometerBias = magnetometerBias?.copyOf(),
        gyroscopeTemperatureBiases = gyroscopeTemperatureBiases.map {
            it.copy(biasRadiansPerSecond = it.biasRadiansPerSecond.copyOf())
        },
        accelerometerCorrectionMatrix = accelerometerCorrectionMatrix?.copyOf(),
        gyroscopeCorrectionMatrix = gyroscopeCorrectionMatrix?.copyOf(),
        magnetometerCorrectionMatrix = magnetometerCorrectionMatrix?.copyOf(),
        rawPayloads = rawPayloads.map { it.copy(bytes = it.bytes.copyOf()) },
        gyroscopeAccelerationSensitivityMatrix = gyroscopeAccelerationSensitivityMatrix?.copyOf(),
    )

    companion object {
        private val NONE_APPLIED = ImuAppliedCorrections(false, false, false, false, false)

        /** No calibration known: every sensor uncalibrated. */
        @JvmStatic
        fun unavailable(): ImuCalibrationData =
            ImuCalibrationData(ImuCalibrationSource.UNAVAILABLE, ImuCalibrationState())
    }
}
