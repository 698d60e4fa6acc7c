/*
 * Holds a device's factory IMU calibration (a 3x3 sensor transform stored column-major, an
 * additive accelerometer offset, per-temperature gyroscope biases and the raw reports they came
 * from) and turns it into the public ImuCalibrationData. publicData is the only entry point: it
 * sends vectors through runtimeVector and matrices through runtimeCorrectionMatrix. Both leave
 * values in the package frame when packageIsRuntimeFrame is set, and otherwise remap them into the
 * runtime frame.
 */
package com.nortevo.arglass.driver.rayneo.airfamily

import com.nortevo.arglass.ImuAppliedCorrections
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuCalibrationLevel
import com.nortevo.arglass.ImuCalibrationSource
import com.nortevo.arglass.ImuCalibrationState
import com.nortevo.arglass.ImuRawCalibrationPayload
import com.nortevo.arglass.ImuTemperatureBiasUsage
import com.nortevo.arglass.TemperatureGyroscopeBias

internal data class RayneoFactoryCalibration(
    val sensorTransform: FloatArray,
    val accelerometerAdditiveOffsetMetersPerSecondSquared: FloatArray,
    val gyroscopeTemperatureBiases: List<RayneoGyroscopeTemperatureBias> = emptyList(),
    val rawFactoryPayload: ByteArray? = null,
    val rawGyroscopeTemperaturePayloads: List<ByteArray> = emptyList(),
    val rawRamCalibrationPayloads: List<ByteArray> = emptyList(),
    val packageIsRuntimeFrame: Boolean = false,
    val allowUncalibratedMagnetometer: Boolean = false,
) {
    /**
     * Construction throws IllegalArgumentException unless the transform has exactly 9 entries and
     * the offset exactly 3, so the fixed indexes used below stay in range.
     */
    init {
        require(sensorTransform.size == 9)
        require(accelerometerAdditiveOffsetMetersPerSecondSquared.size == 3)
    }

    /**
     * The accelerometer bias is the negation of the additive offset after frame mapping; for
     * example, an offset of (0.1, 0, 0) with packageIsRuntimeFrame set gives a bias of (-0.1, 0,
     * 0). The gyroscope bias is zero. Each temperature bias is first multiplied by the sensor
     * transform and then brought into the runtime frame, and is marked as reference only.
     */
    fun publicData(): ImuCalibrationData =
        ImuCalibrationData(
            source = ImuCalibrationSource.DEVICE_FACTORY,
            state = ImuCalibrationState(
                accelerometer = ImuCalibrationLevel.FACTORY,
                gyroscope = ImuCalibrationLevel.FACTORY,
                magnetometer = ImuCalibrationLevel.NONE,
            ),
            accelerometerBiasMetersPerSecondSquared = runtimeVector(
                accelerometerAdditiveOffsetMetersPerSecondSquared,
            ).map { -it }.toFloatArray(),
            gyroscopeBiasRadiansPerSecond = FloatArray(3),
            magnetometerBias = null,
            gyroscopeTemperatureBiases = gyroscopeTemperatureBiases.map { bias ->
                TemperatureGyroscopeBias(
                    temperatureCelsius = bias.temperatureCelsius,
                    biasRadiansPerSecond = runtimeVector(transform(bias.biasRadiansPerSecond)),
                )
            },
            accelerometerCorrectionMatrix = runtimeCorrectionMatrix(),
            gyroscopeCorrectionMatrix = runtimeCorrectionMatrix(),
            magnetometerCorrectionMatrix = null,
            parametersAppliedByDevice = false,
            allowUncalibratedMagnetometer = allowUncalibratedMagnetometer,
            rawPayloads = buildList {
                // Raw reports are listed in a fixed order: factory, then gyroscope temperature,
                // then RAM. Each is tagged with a fixed label and number and copied with copyOf,
                // so callers get their own arrays.
                rawFactoryPayload?.let { add(ImuRawCalibrationPayload("rayneo.factory-report", 0x3c, it.copyOf())) }
                rawGyroscopeTemperaturePayloads.forEach {
                    add(ImuRawCalibrationPayload("rayneo.gyroscope-temperature-bias-report", 0x3e, it.copyOf()))
                }
                rawRamCalibrationPayloads.forEach {
                    add(ImuRawCalibrationPayload("rayneo.ram-calibration-report", 0x91, it.copyOf()))
                }
            },
            mounting = rayneoMounting,
            appliedCorrections = ImuAppliedCorrections(false, false, false, false, false),
            temperatureBiasUsage = ImuTemperatureBiasUsage.REFERENCE_ONLY,
        )

    // Multiplies the vector by the column-major sensor transform.
    private fun transform(value: FloatArray): FloatArray = FloatArray(3) { row ->
        value[0] * sensorTransform[row] +
            value[1] * sensorTransform[row + 3] +
            value[2] * sensorTransform[row + 6]
    }

    /**
     * Rewrites the column-major transform in row-major order, so element (row, column) sits at row
     * * 3 + column, which is how runtimeCorrectionMatrix indexes it. For example, output index 1
     * is sensorTransform[3], which is row 0, column 1.
     */
    private fun packageCorrectionMatrix(): FloatArray = floatArrayOf(
        sensorTransform[0], sensorTransform[3], sensorTransform[6],
        sensorTransform[1], sensorTransform[4], sensorTransform[7],
        sensorTransform[2], sensorTransform[5], sensorTransform[8],
    )

    /**
     * When packageIsRuntimeFrame is set, the vector is only copied, so the result never shares the
     * stored array.
     */
    private fun runtimeVector(value: FloatArray): FloatArray =
        if (packageIsRuntimeFrame) value.copyOf() else toRuntimeFrame(value)

    // Remaps the package-frame matrix into the runtime frame by swapping axes and applying axis signs.
    private fun runtimeCorrectionMatrix(): FloatArray {
        val matrix = packageCorrectionMatrix()
        if (packageIsRuntimeFrame) return matrix
        // Each entry (row, column) reads the package entry at the remapped axes and multiplies it
        // by the sign of both axes, which applies a signed axis permutation on both sides. Index 1
        // (row 0, column 1) reads source (0, 2) and gives 1 * matrix[2] * -1. Index 4 (row 1,
        // column 1) reads source (2, 2) and gives -1 * matrix[8] * -1 = matrix[8].
        return FloatArray(9) { index ->
            val row = index / 3
            val column = index % 3
            val sourceRow = RUNTIME_TO_PACKAGE_AXIS[row]
            val sourceColumn = RUNTIME_TO_PACKAGE_AXIS[column]
            RUNTIME_AXIS_SIGN[row] * matrix[sourceRow * 3 + sourceColumn] *
                RUNTIME_AXIS_SIGN[column]
        }
    }

    private companion object {
        /**
         * Runtime axis i comes from package axis RUNTIME_TO_PACKAGE_AXIS[i] times
         * RUNTIME_AXIS_SIGN[i]. So runtime Y is negated package Z, runtime Z is package Y, and X
         * is unchanged.
         */
        val RUNTIME_TO_PACKAGE_AXIS = intArrayOf(0, 2, 1)
        val RUNTIME_AXIS_SIGN = floatArrayOf(1f, -1f, 1f)
    }
}
