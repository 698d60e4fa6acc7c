/*
 * Builds and parses the framed little-endian HID reports of Gen1/v1 devices described in the KDoc
 * below. Outgoing reports come from command, which the raw and pose start and stop helpers call
 * with fixed message ids and one-byte payloads. The start helpers return a frequency-select report
 * followed by an enable report, and the list is meant to be sent in that order. Incoming reports
 * pass through decode, which checks the framing and records whether the CRC agrees. The resulting
 * Packet then goes to decodePose or decodeRaw, which read big-endian floats and derive nanosecond
 * timestamps.
 */
package com.nortevo.arglass.driver.viture.raw

import com.nortevo.arglass.driver.viture.VitureProduct
import com.nortevo.arglass.driver.viture.VitureProducts
import com.nortevo.arglass.driver.viture.VitureProtocolFamily
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure-Kotlin VITURE Gen1/v1 HID protocol.
 *
 * Wire layout (little-endian):
 *  * magic1 (1B) = 0xff
 *  * magic2 (1B) = 0xfe on outgoing commands; 0xfc or 0xfd on decoded reports
 *  * crc16 (2B@2) over bytes 4 until the end of the payload
 *  * bodyLength (2B@4 = payload size + 12)
 *  * counterMicroseconds (4B@6)
 *  * baseMilliseconds (4B@10)
 *  * commandOrMessageId (2B@14)
 *  * payload at offset 18
 */
object VitureV1Protocol {
    fun command(
        messageId: Int,
        payload: ByteArray = byteArrayOf(),
        reportSize: Int = 0x40,
    ): ByteArray {
        require(messageId in 0..0xffff)
        // The limit is 0xfff3 because 0xfff3 + 12 = 0xffff, the largest payload whose bodyLength
        // still fits the 16-bit field.
        require(payload.size <= 0xfff3)
        // The header takes 18 bytes, so a 4-byte payload needs a reportSize of at least 22; any
        // bytes after the payload stay zero as padding.
        require(reportSize >= 18 + payload.size)
        // The timestamp fields at bytes 6..13 are never written here, so outgoing commands carry
        // zeros there.
        val packet = ByteArray(reportSize)
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0, 0xff.toByte())
        buffer.put(1, 0xfe.toByte())
        buffer.putShort(4, (payload.size + 12).toShort())
        buffer.putShort(14, messageId.toShort())
        System.arraycopy(payload, 0, packet, 18, payload.size)
        // The CRC is computed only after the length and id are in place, because it covers bytes 4
        // up to the payload end and excludes the padding; with an empty payload that is bytes
        // 4..17.
        val crc = crc(packet, 4, payload.size + 18)
        buffer.putShort(2, crc.toShort())
        return packet
    }

    /**
     * Commands to enable raw IMU streaming on a V1 device. Products with
     * `legacyRawEnable` use the legacy enable command and byte.
     */
    fun rawStartCommands(productId: Int, frequency: Int, reportSize: Int = 0x40): List<ByteArray> {
        // An unknown product id makes requireNotNull throw IllegalArgumentException instead of
        // returning null.
        val product = requireNotNull(VitureProducts.byProductId[productId])
        require(product.family == VitureProtocolFamily.GEN1_V1)
        require(frequency in 0..5)
        require(
            VitureProducts.supportsImuFrequency(productId, 0, frequency),
        ) { "${product.name} does not support RAW frequency selector $frequency" }
        // Message 0x18 selects the rate; the second report enables streaming with 0x53/0x01 for
        // legacy products and 0x15/0x02 otherwise.
        return listOf(
            command(0x18, byteArrayOf(frequency.toByte()), reportSize),
            command(
                if (product.legacyRawEnable) 0x53 else 0x15,
                byteArrayOf(if (product.legacyRawEnable) 0x01.toByte() else 0x02.toByte()),
                reportSize,
            ),
        )
    }

    /**
     * Stops streaming by sending the same enable message id that rawStartCommands picks for this
     * product, with a zero byte.
     */
    fun rawStopCommand(product: VitureProduct, reportSize: Int = 0x40): ByteArray {
        require(product.family == VitureProtocolFamily.GEN1_V1)
        return command(
            messageId = if (product.legacyRawEnable) 0x53 else 0x15,
            payload = byteArrayOf(0),
            reportSize = reportSize,
        )
    }

    fun decode(bytes: ByteArray, length: Int = bytes.size): Packet? {
        if (length < 18 || length > bytes.size) return null
        if (bytes[0].toInt() and 0xff != 0xff) return null
        // Masking bit 0 accepts both 0xfc and 0xfd, while the 0xfe used by outgoing commands is
        // rejected.
        if (bytes[1].toInt() and 0xfe != 0xfc) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val bodyLength = buffer.getShort(4).toInt() and 0xffff
        val payloadLength = bodyLength - 12
        // Rejects a bodyLength of 12 or less, meaning an empty payload, and any payload that would
        // run past the valid length.
        if (payloadLength <= 0 || payloadLength > length - 18) return null
        val payload = bytes.copyOfRange(18, 18 + payloadLength)
        // A CRC mismatch does not reject the packet; it is only reported in crcMatches, and the
        // caller decides what to do with it.
        val packet = Packet(
            messageId = buffer.getShort(14).toInt() and 0xffff,
            counterMicroseconds = buffer.getInt(6).toLong() and 0xffff_ffffL,
            baseMilliseconds = buffer.getInt(10).toLong() and 0xffff_ffffL,
            payload = payload,
            crcMatches = crc(bytes, 4, 18 + payloadLength) ==
                (buffer.getShort(2).toInt() and 0xffff),
        )
        // Retain the full HID report, not only the logical message.
        packet.reportBytes = bytes.copyOf(length)
        return packet
    }

    /**
     * Decode `pose=0x308` payload (36 bytes, big-endian). The base timestamp is
     * supplied in whole milliseconds and converted to the API's nanosecond
     * contract here.
     */
    fun decodePose(packet: Packet): Pose? {
        // Roll, pitch and yaw are floats at bytes 0..11 and the quaternion is at bytes 20..35;
        // bytes 12..19 are not read.
        if (packet.messageId != 0x308 || packet.payload.size < 36) return null
        val buffer = ByteBuffer.wrap(packet.payload).order(ByteOrder.BIG_ENDIAN)
        // The timestamp is milliseconds times 1,000,000, so a base of 1234 ms becomes
        // 1,234,000,000 ns.
        return Pose(
            deviceTimestampNanos = packet.baseMilliseconds * 1_000_000L,
            rollPitchYawDegrees = FloatArray(3) { buffer.getFloat(it * 4) },
            orientationWxyz = FloatArray(4) { buffer.getFloat(20 + it * 4) },
        )
    }

    fun poseStartCommands(productId: Int, frequency: Int): List<ByteArray> {
        // Pose mode asks supportsImuFrequency about selector 1, where raw mode asks about selector
        // 0.
        require(VitureProducts.byProductId[productId]?.family == VitureProtocolFamily.GEN1_V1)
        require(
            VitureProducts.supportsImuFrequency(productId, 1, frequency),
        )
        // Both reports use the default 64-byte size, and the enable is 0x15 with byte 1 whatever
        // the value of legacyRawEnable.
        return listOf(command(0x18, byteArrayOf(frequency.toByte())), command(0x15, byteArrayOf(1)))
    }

    /**
     * Decode the raw IMU messages `0x307` and `0x309`.
     */
    fun decodeRaw(packet: Packet): RawImu? {
        if (packet.messageId != 0x307 && packet.messageId != 0x309) return null
        // Forty-six bytes covers the highest offset read by either message, which is byte 45.
        if (packet.payload.size < 46) return null
        val buffer = ByteBuffer.wrap(packet.payload).order(ByteOrder.BIG_ENDIAN)
        // Both message ids share this layout: gyroscope floats at bytes 0..11 and acceleration
        // floats at bytes 12..23.
        val gyroscope = buffer.vector(0)
        val acceleration = buffer.vector(12)
        val baseNanos = packet.baseMilliseconds * 1_000_000L
        if (packet.messageId == 0x307) {
            // 48-bit big-endian counter at bytes 40..45, scaled by 1000 to nanoseconds.
            var uptimeMicroseconds = 0L
            for (i in 40..45) {
                uptimeMicroseconds =
                    (uptimeMicroseconds shl 8) or (packet.payload[i].toLong() and 0xffL)
            }
            // Temperature here is a float at byte 24. The vsync value is the counter alone, not
            // offset by baseNanos, so counter bytes 00 00 00 00 03 E8 give 1000 µs, which is
            // 1,000,000 ns.
            return RawImu(
                gyroscope, acceleration,
                magneticVendorUnits = null,
                temperatureCelsius = buffer.getFloat(24),
                deviceTimestampNanos = baseNanos,
                vsyncTimestampNanos = uptimeMicroseconds * 1_000L,
            )
        }
        // In 0x309, bytes 24..35 hold the magnetic vector, where 0x307 holds a temperature float.
        val magnetic = buffer.vector(24)
        // Reads a 3-byte big-endian microsecond age, so bytes 00 01 F4 give 500.
        fun age(offset: Int): Long {
            var value = 0L
            for (i in 0..2) {
                value = (value shl 8) or (packet.payload[offset + i].toLong() and 0xffL)
            }
            return value
        }
        // Each raw step is 0.2 °C, so a byte of 125 gives 25.0 °C.
        val temperatureRaw = packet.payload[45].toInt() and 0xff
        // Each timestamp is the base minus the age, relative to the counter. With a base of 5 ms,
        // a counter of 2000 µs and an age of 500 µs, it is 5,000,000 + 1,500 × 1,000 = 6,500,000
        // ns.
        return RawImu(
            gyroscope, acceleration, magnetic,
            temperatureCelsius = temperatureRaw * 0.2f,
            deviceTimestampNanos = baseNanos + (packet.counterMicroseconds - age(36)) * 1_000L,
            vsyncTimestampNanos = baseNanos + (packet.counterMicroseconds - age(42)) * 1_000L,
        )
    }

    /**
     * Reads three consecutive 4-byte floats at absolute offsets, in whatever byte order the buffer
     * was set to.
     */
    private fun ByteBuffer.vector(offset: Int) = FloatArray(3) { getFloat(offset + it * 4) }

    /**
     * This is a CRC-16 with polynomial 0x1021 and an initial value of zero. It processes each byte
     * most significant bit first over the range [start, end) and applies no final XOR.
     */
    private fun crc(bytes: ByteArray, start: Int, end: Int): Int {
        var value = 0
        for (i in start until end) {
            value = value xor ((bytes[i].toInt() and 0xff) shl 8)
            repeat(8) {
                value = if (value and 0x8000 != 0) (value shl 1) xor 0x1021 else value shl 1
                value = value and 0xffff
            }
        }
        return value
    }

    /**
     * All header fields are unsigned values widened from their 2-byte or 4-byte wire form.
     */
    data class Packet(
        val messageId: Int,
        val counterMicroseconds: Long,
        val baseMilliseconds: Long,
        val payload: ByteArray,
        val crcMatches: Boolean,
    ) {
        /**
         * This is set only by decode, to the first length bytes of the report, so it stays null
         * for packets built directly.
         */
        var reportBytes: ByteArray? = null
            internal set
    }

    data class Pose(
        val deviceTimestampNanos: Long,
        /** Roll, pitch and yaw in degrees. */
        val rollPitchYawDegrees: FloatArray,
        /** `[w, x, y, z]`. */
        val orientationWxyz: FloatArray,
    )

    /**
     * magneticVendorUnits is null for 0x307 messages and filled in for 0x309 messages.
     */
    data class RawImu(
        val gyroscopeVendorUnits: FloatArray,
        val accelerationVendorUnits: FloatArray,
        val magneticVendorUnits: FloatArray?,
        val temperatureCelsius: Float,
        val deviceTimestampNanos: Long,
        val vsyncTimestampNanos: Long,
    )
}
