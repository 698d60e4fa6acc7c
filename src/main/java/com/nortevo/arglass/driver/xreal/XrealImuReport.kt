/*
 * Turns a raw IMU HID report into an ImuSample. The native decoder supplies the sensor values,
 * while the timestamps and the VSync flag are read directly from report bytes. The result is null
 * when the native decoder returns null or any array size other than 12. decoded[0] is not used.
 */
package com.nortevo.arglass.driver.xreal

import com.nortevo.arglass.ImuSample
import com.nortevo.arglass.ImuTransportMetadata
import com.nortevo.arglass.NativeBridge
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun decodeXrealImuReport(
    report: ByteArray,
    hostTimestampNanos: Long = System.nanoTime(),
) = NativeBridge.decodeImuReport(report)?.takeIf { decoded: FloatArray ->
    decoded.size == 12
}?.let { decoded ->
    val gyro = floatArrayOf(decoded[1], decoded[2], decoded[3])
    val accelerometer = floatArrayOf(decoded[4], decoded[5], decoded[6])
    val magnetometer = floatArrayOf(decoded[7], decoded[8], decoded[9])
    val temperature = decoded[10]
    // This value picks the timestamp offset below and is also stored as accuracy.
    val orientation = decoded[11].toInt()
    // The edge timestamp sits at a different offset when the report is rotated.
    val timestampOffset = if (orientation == 1) 48 else 54
    // The flag byte follows the 8-byte timestamp, at offset 56 or 62. A report too short for it
    // throws IndexOutOfBoundsException.
    val startedOnVsync = report[timestampOffset + 8]
        .toInt() and 0xff != 0
    // The device timestamp is read from bytes 4..11, little-endian.
    ImuSample(
        deviceTimestampNanos = ByteBuffer.wrap(report, 4, Long.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .long,
        angularVelocityRadiansPerSecond = gyro,
        accelerationMetersPerSecondSquared = accelerometer,
        magneticField = magnetometer,
        temperatureCelsius = temperature,
        accuracy = orientation,
        hostTimestampNanos = hostTimestampNanos,
        transportMetadata =       ImuTransportMetadata(
            vsyncTimestampNanos = ByteBuffer.wrap(report, timestampOffset, Long.SIZE_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .long,
            dataMask = 0xb or if (startedOnVsync) {
                // With the flag set the mask becomes 0xf; without it, it stays 0xb.
                4
            } else {
                0
            },
        ),
        rawReport = report.copyOf(),
    )
}
