/*
 * Applies per-axis factory rates, biases and scales to raw Carina IMU counts. The constructor
 * copies every array and rejects rates that are non-finite or not positive. It also rejects any
 * vector that is not three finite values, so apply can index axes 0 to 2 without further checks.
 */
package com.nortevo.arglass.driver.viture.raw

internal class VitureCarinaSensorCorrection(
    accelerationRate: Float,
    gyroscopeRate: Float,
    accelerationBias: FloatArray,
    accelerationScale: FloatArray,
    gyroscopeBias: FloatArray,
) {
    private val accelerationRate = accelerationRate
    private val gyroscopeRate = gyroscopeRate
    /**
     * The copies stop later changes to the caller's arrays from altering the correction.
     */
    private val accelerationBias = accelerationBias.copyOf()
    private val accelerationScale = accelerationScale.copyOf()
    private val gyroscopeBias = gyroscopeBias.copyOf()

    init {
        require(accelerationRate.isFinite() && accelerationRate > 0f) { "Invalid Carina conversion rates" }
        require(gyroscopeRate.isFinite() && gyroscopeRate > 0f) { "Invalid Carina conversion rates" }
        listOf(
            this.accelerationBias,
            this.accelerationScale,
            this.gyroscopeBias,
        ).forEach { vector ->
            require(vector.size == 3 && vector.all { it.isFinite() }) {
                "Incomplete Carina intrinsic coefficients"
            }
        }
    }

    /**
     * Acceleration is (counts × rate − bias) × scale and rotation is counts × rate − bias; for
     * example, 1000 counts, rate 0.001, bias 0.02 and scale 1.01 give 0.9898. Temperature and
     * counter pass through unchanged.
     */
    fun apply(raw: VitureCarinaProtocol.RawImu): CorrectedVendorImu =
        CorrectedVendorImu(
            accelerationConfiguredUnits = FloatArray(3) { axis ->
                (raw.accelerationCounts[axis] * accelerationRate - accelerationBias[axis]) *
                    accelerationScale[axis]
            },
            gyroscopeConfiguredUnits = FloatArray(3) { axis ->
                raw.gyroscopeCounts[axis] * gyroscopeRate - gyroscopeBias[axis]
            },
            temperatureCelsius = raw.temperatureCelsius,
            counter100Microseconds = raw.counter100Microseconds,
        )

    data class CorrectedVendorImu internal constructor(
        val accelerationConfiguredUnits: FloatArray,
        val gyroscopeConfiguredUnits: FloatArray,
        val temperatureCelsius: Float,
        val counter100Microseconds: Long,
    )
}
