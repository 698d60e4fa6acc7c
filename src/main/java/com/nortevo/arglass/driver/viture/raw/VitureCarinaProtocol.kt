/*
 * Decodes one 28-byte IMU report into raw gyroscope and accelerometer counts, a temperature and a
 * tick counter, after checking two little-endian marker words.
 */
package com.nortevo.arglass.driver.viture.raw

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object VitureCarinaProtocol {
    fun decodeImuCounts(report: ByteArray, length: Int = report.size): RawImu? {
        // length lets the caller pass a larger buffer, but only exactly 28 bytes are decoded.
        if (length != 28 || length > report.size) return null
        val input = ByteBuffer.wrap(report).order(ByteOrder.LITTLE_ENDIAN)
        if (input.getShort(0).toInt() and 0xffff != 0x8faa) return null
        if (input.getShort(2).toInt() and 0xffff != 0x8800) return null
        val gyroscope = FloatArray(3) { input.getShort(12 + it * 2).toFloat() }
        val acceleration = FloatArray(3) { input.getShort(18 + it * 2).toFloat() }
        // Temperature is 25 plus the signed value at offset 24 divided by 132.48, so 1325 gives
        // about 35.0; the counter at offset 8 is read as unsigned.
        return RawImu(
            accelerationCounts = acceleration,
            gyroscopeCounts = gyroscope,
            temperatureCelsius = (25.0 + input.getShort(24) / 132.48).toFloat(),
            counter100Microseconds = input.getInt(8).toUInt().toLong(),
        )
    }

    data class RawImu internal constructor(
        val accelerationCounts: FloatArray,
        val gyroscopeCounts: FloatArray,
        val temperatureCelsius: Float,
        val counter100Microseconds: Long,
    )
}
