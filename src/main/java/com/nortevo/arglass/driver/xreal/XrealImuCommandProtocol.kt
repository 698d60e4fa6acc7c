/*
 * Validates and unwraps framed IMU replies. Byte 0 must be 0xaa, bytes 1–4 hold a little-endian
 * CRC32, bytes 5–6 hold the body length and byte 7 the command. The payload starts at byte 8. The
 * CRC covers bodyLength bytes from byte 5, so it includes the length and command bytes. The two
 * helpers apply payload to specific commands.
 */
package com.nortevo.arglass.driver.xreal

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

internal object XrealImuCommandProtocol {
    fun payload(response: ByteArray, command: Int): ByteArray {
        check(response.size >= 8 &&
                response[0] == 0xaa.toByte() &&
                response[7].toInt() and 0xff == command) {
            "Invalid XREAL IMU response for 0x${command.toString(16)}"
        }
        // Little-endian 16-bit length.
        val bodyLength = response[5].toInt() and 0xff or
                (response[6].toInt() and 0xff shl 8)
        // The minimum of 3 covers the length and command bytes, so the payload may be empty; the
        // upper bound keeps 5 + bodyLength inside the array. For example, bodyLength 7 yields the
        // payload bytes 8..11.
        check(bodyLength in 3..(response.size - 5)) {
            "Truncated XREAL IMU response: body=$bodyLength received=${response.size}"
        }
        // Masking to an unsigned Long matches CRC32.value, which is never negative.
        val expectedCrc = ByteBuffer.wrap(response, 1, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
            .toLong() and 0xffff_ffffL
        val actualCrc = CRC32().apply { update(response, 5, bodyLength) }.value
        check(actualCrc == expectedCrc) { "XREAL IMU response CRC mismatch" }
        // Bytes past 5 + bodyLength are ignored.
        return response.copyOfRange(8, 5 + bodyLength)
    }

    fun protocolIdentifier(response: ByteArray): Int {
        val body = payload(response, 0x1a)
        check(body.size in 1..4) {
            "Invalid XREAL IMU protocol identifier length ${body.size}"
        }
        // A short body is padded with 0xff high bytes: the body 02 01 becomes 02 01 ff ff, which
        // reads as 0xffff0102, or -65278.
        val integer = ByteArray(4) { 0xff.toByte() }
        body.copyInto(integer)
        return ByteBuffer.wrap(integer).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun requireStreamAcknowledgement(response: ByteArray) {
        val body = payload(response, 0x19)
        // Only a first byte of 0 counts as acceptance.
        check(body.isNotEmpty() && body[0].toInt() == 0) {
            "XREAL IMU stream request rejected: status=${body.firstOrNull()?.toInt()?.and(0xff)}"
        }
    }
}
