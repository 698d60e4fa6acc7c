package com.nortevo.arglass

/**
 * Gyroscope bias in radians per second at a temperature in Celsius.
 */
data class TemperatureGyroscopeBias(
    val temperatureCelsius: Float,
    val biasRadiansPerSecond: FloatArray,
)
