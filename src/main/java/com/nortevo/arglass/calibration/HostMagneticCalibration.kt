/*
 * Holds a host-estimated magnetometer calibration: a 3-element bias and a 3x3 correction matrix
 * stored row-major in 9 floats. It corrects readings as matrix·(raw − bias) and exports itself as
 * public calibration data.
 */
package com.nortevo.arglass.calibration

import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuCalibrationLevel
import com.nortevo.arglass.ImuCalibrationSource
import com.nortevo.arglass.ImuCalibrationState

internal data class HostMagneticCalibration(
    val bias: FloatArray,
    val correctionMatrix: FloatArray,
) {
    /**
     * Applies the same row-major product to the bias itself, so the reported bias is expressed in
     * corrected axes.
     */
    fun biasAfterCorrection(): FloatArray =
        FloatArray(3) { row ->
            correctionMatrix[row * 3] * bias[0] +
                correctionMatrix[row * 3 + 1] * bias[1] +
                correctionMatrix[row * 3 + 2] * bias[2]
        }

    /**
     * Centers first, then multiplies; e.g. identity matrix, bias (1,2,3), raw (4,4,4) gives
     * (3,2,1).
     */
    fun apply(raw: FloatArray): FloatArray {
        val centered = FloatArray(3) { raw[it] - bias[it] }
        return FloatArray(3) { row ->
            correctionMatrix[row * 3] * centered[0] +
                correctionMatrix[row * 3 + 1] * centered[1] +
                correctionMatrix[row * 3 + 2] * centered[2]
        }
    }

    fun publicData(): ImuCalibrationData =
        ImuCalibrationData(
            ImuCalibrationSource.HOST_ESTIMATE,
            ImuCalibrationState(
                magnetometer = ImuCalibrationLevel.HOST_ESTIMATED,
            ),
            null,
            null,
            biasAfterCorrection(),
            magnetometerCorrectionMatrix = correctionMatrix.copyOf(),
        )
}
