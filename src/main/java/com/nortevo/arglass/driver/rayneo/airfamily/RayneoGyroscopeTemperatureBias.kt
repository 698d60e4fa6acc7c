/*
 * Pairs a Celsius temperature with the gyroscope bias measured at it.
 */
package com.nortevo.arglass.driver.rayneo.airfamily

internal data class RayneoGyroscopeTemperatureBias(
    val temperatureCelsius: Float,
    val biasRadiansPerSecond: FloatArray
)
