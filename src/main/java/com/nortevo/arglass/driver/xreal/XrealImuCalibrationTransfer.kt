/*
 * Reads the IMU calibration blob in two steps: command 0x14 returns the total length, then
 * repeated 0x15 commands return chunks that are appended until that length is reached. The caller
 * supplies the transport as a lambda, and XrealImuCommandProtocol validates every reply.
 */
package com.nortevo.arglass.driver.xreal

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object XrealImuCalibrationTransfer {
    fun payload(response: ByteArray, command: Int): ByteArray =
        XrealImuCommandProtocol.payload(response, command)

    fun length(response: ByteArray): Int {
        val payload = payload(response, 0x14)
        check(payload.size == 4) { "Invalid XREAL IMU calibration length reply" }
        val length = ByteBuffer.wrap(payload)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
        // For example, the reply bytes 00 10 00 00 decode to 4096.
        check(length in 1..1_000_000) { "Invalid XREAL IMU calibration length $length" }
        return length
    }

    fun read(command: (Int) -> ByteArray, isRunning: () -> Boolean): ByteArray {
        val length = length(command(0x14))
        val result = ByteArrayOutputStream(length)
        // When isRunning turns false the loop stops early and the completeness check below throws.
        while (isRunning() && result.size() < length) {
            val chunk = payload(command(0x15), 0x15)
            // An empty chunk would never advance the size, so the loop would never end.
            check(chunk.isNotEmpty()) {
                "Empty XREAL IMU calibration chunk: ${result.size()}/$length"
            }
            // Trims the last chunk: with 4096 wanted and 4000 held, a 200-byte chunk writes only
            // 96 bytes.
            result.write(chunk, 0, minOf(chunk.size, length - result.size()))
        }
        check(result.size() == length) {
            "Incomplete XREAL IMU calibration: ${result.size()}/$length"
        }
        return result.toByteArray()
    }
}
