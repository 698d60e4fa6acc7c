/*
 * One pose sample: xyzw orientation, device and host timestamps, source id, raw report.
 */
package com.nortevo.arglass

data class DevicePoseSample(
    val deviceTimestampNanos: Long,
    val orientationXyzw: FloatArray,
    val hostTimestampNanos: Long,
    val sourceId: String,
    val rawReport: ByteArray,
)
