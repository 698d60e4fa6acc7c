/*
 * Turns SDK acceleration and gyroscope readings into ImuSample values, scaling acceleration and by
 * default rotating both vectors from the package frame into the runtime frame. Each sample pairs
 * the device counter timestamp with the host arrival time and keeps a copy of the raw report.
 */
package com.nortevo.arglass.driver.viture

import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource
import com.nortevo.arglass.ImuSample
import com.nortevo.arglass.ImuTransportMetadata

/**
 * packageToRuntime maps (a, b, c) to (-b, c, -a), so package (1, 2, 3) becomes runtime (-2, 3,
 * -1); it reads only the first three entries, and a shorter array throws.
 */
object VitureTrackingInput {
    /**
     * Maps a vector from the SDK package frame into the runtime frame.
     */
    fun packageToRuntime(vector: FloatArray): FloatArray =
        floatArrayOf(-vector[1], vector[2], -vector[0])

    fun sample(
        timestamp: Long,
        acceleration: FloatArray,
        gyroscope: FloatArray,
        temperature: Float,
        arrival: Long,
        report: ByteArray,
        vsync: Long? = null,
        accelerationScale: Float = 1f,
        rotatePackage: Boolean = true,
    ): ImuSample? {
        // Only non-finite values are rejected here, and neither the timestamp nor the array
        // lengths are checked.
        if (acceleration.any { !it.isFinite() } ||
            gyroscope.any { !it.isFinite() }
        ) return null
        // The accuracy is fixed at 1 and the magnetic field is always null.
        return ImuSample(
            deviceTimestampNanos = timestamp,
            accelerationMetersPerSecondSquared = FloatArray(3) {
                // Scaling happens before rotation, and the three-element array reads only the
                // first three acceleration entries, so any extra entries are dropped.
                acceleration[it] * accelerationScale
            }.let { if (rotatePackage) packageToRuntime(it) else it.copyOf() },
            angularVelocityRadiansPerSecond = gyroscope.let {
                // The gyroscope is never scaled, and when it is not rotated it is copied so that
                // the sample does not share the caller's array.
                if (rotatePackage) packageToRuntime(it) else it.copyOf()
            },
            magneticField = null,
            temperatureCelsius = temperature,
            accuracy = 1,
            hostTimestampNanos = arrival,
            transportMetadata = ImuTransportMetadata(vsyncTimestampNanos = vsync),
            rawReport = report.copyOf(),
            clock = ImuClockMetadata(
                deviceTimeSource = ImuDeviceTimeSource.DEVICE_COUNTER,
                hostTimeSource = ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
                sourceId = "viture.device-counter",
            ),
        )
    }
}
