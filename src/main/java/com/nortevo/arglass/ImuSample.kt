package com.nortevo.arglass

/**
 * One IMU reading in SI units: m/s², rad/s and µT. Array fields compare by reference.
 */
data class ImuSample(
    val deviceTimestampNanos: Long,
    val accelerationMetersPerSecondSquared: FloatArray,
    val angularVelocityRadiansPerSecond: FloatArray,
    val magneticField: FloatArray? = null,
    val temperatureCelsius: Float = Float.NaN,
    val accuracy: Int = 0,
    val hostTimestampNanos: Long,
    val transportMetadata: ImuTransportMetadata? = null,
    val rawReport: ByteArray? = null,
    val clock: ImuClockMetadata? = null,
    val orientationXyzw: FloatArray? = null,
)
