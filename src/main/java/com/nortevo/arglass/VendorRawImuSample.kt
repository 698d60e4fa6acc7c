/*
 * Holds one IMU sample in vendor units, with its raw message bytes, device counter, and host,
 * device and optional vsync timestamps kept beside the readings.
 */
package com.nortevo.arglass

data class VendorRawImuSample(
    val format: String,
    val messageId: Int,
    val payload: ByteArray,
    val counterMicroseconds: Long,
    val baseMilliseconds: Long?,
    val crcMatches: Boolean?,
    val hostTimestampNanos: Long,
    val deviceTimestampNanos: Long,
    val vsyncTimestampNanos: Long?,
    val gyroscopeVendorUnits: FloatArray,
    val accelerationVendorUnits: FloatArray,
    /** Null when the sample carries no magnetometer reading. */
    val magneticVendorUnits: FloatArray?,
    val temperatureCelsius: Float
)
