/*
 * Builds and parses little-endian frames made of an 8-byte header (magic, message id, payload
 * length, 16-bit payload checksum) followed by the payload. command produces outgoing frames and
 * decode checks incoming bytes and turns them into a Packet. decodePose and decodeRaw then read
 * payloads of their own message id and return null for any other id or for a payload that is too
 * short. RawImu.toTrackingSample turns raw vectors into an ImuSample by flipping axes and scaling
 * acceleration, and tags it with the shared rawClock metadata.
 */
package com.nortevo.arglass.driver.viture.raw

import android.hardware.SensorManager

import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource
import com.nortevo.arglass.ImuSample
import com.nortevo.arglass.ImuTransportMetadata

import java.nio.ByteBuffer
import java.nio.ByteOrder

public object VitureV2Protocol {
    private const val MAGIC: Int = 0x0010
    private const val POSE_MESSAGE_ID: Int = 0x7308
    private const val RAW_MESSAGE_ID: Int = 0x7309
    private const val RAW_REPORT_LIMITATION: String = "viture.v2-base-counter-minus-imu-age"
    /**
     * Every ImuSample built by toTrackingSample shares this metadata. Its source id names the
     * counter-minus-age timestamp scheme used in decodeRaw.
     */
    private val rawClock = ImuClockMetadata(
        deviceTimeSource = ImuDeviceTimeSource.DEVICE_COUNTER,
        hostTimeSource = ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
        sourceId = RAW_REPORT_LIMITATION,
    )

    public data class Packet(val messageId: Int, val payload: ByteArray)

    public data class Pose(val deviceTimestampNanos: Long, val orientationWxyz: FloatArray)

    /** Checksum is the wrapping 16-bit sum of payload bytes. */
    public fun command(messageId: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        // Both values must fit the unsigned 16-bit header fields they are written to.
        require(messageId in 0..0xffff && payload.size <= 0xffff)
        // For example, payload bytes 0xff and 0x02 sum to 0x0101. The mask makes the sum wrap past
        // 0xffff.
        val checksum = payload.fold(0) { sum, byte -> (sum + (byte.toInt() and 0xff)) and 0xffff }
        // For example, command(0x7308) with an empty payload gives the bytes 10 00 08 73 00 00 00
        // 00.
        return ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            putShort(MAGIC.toShort())
            putShort(messageId.toShort())
            putShort(payload.size.toShort())
            putShort(checksum.toShort())
            put(payload)
        }.array()
    }

    public fun decode(bytes: ByteArray, length: Int = bytes.size): Packet? {
        // length lets a caller pass a reused buffer in which only the first length bytes are
        // valid.
        if (length < 8 || length > bytes.size) return null
        // Checks MAGIC in little-endian byte order, the same order command writes it.
        if (bytes[0].toInt() != 0x10 || bytes[1].toInt() != 0) return null
        val buffer = ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        val messageId = buffer.getShort(2).toInt() and 0xffff
        val payloadLength = buffer.getShort(4).toInt() and 0xffff
        // Bytes after the declared payload are allowed and ignored.
        if (payloadLength > length - 8) return null
        val expectedChecksum = buffer.getShort(6).toInt() and 0xffff
        val actualChecksum = (8 until 8 + payloadLength).fold(0) { sum, index ->
            (sum + (bytes[index].toInt() and 0xff)) and 0xffff
        }
        if (expectedChecksum != actualChecksum) return null
        // The payload is copied, so the Packet does not share the caller's buffer.
        return Packet(messageId, bytes.copyOfRange(8, 8 + payloadLength))
    }

    public fun decodePose(packet: Packet): Pose? {
        if (packet.messageId != POSE_MESSAGE_ID || packet.payload.size < 24) return null
        val buffer = ByteBuffer.wrap(packet.payload).order(ByteOrder.LITTLE_ENDIAN)
        // Both fields are read as unsigned 32-bit values, so large counters do not become
        // negative.
        val counterMicroseconds = buffer.getInt(0).toUInt().toLong()
        val baseMilliseconds = buffer.getInt(4).toUInt().toLong()
        // For example, a counter of 1500 µs and a base of 2 ms give 1,500,000 + 2,000,000 =
        // 3,500,000 ns.
        return Pose(
            deviceTimestampNanos = counterMicroseconds * 1_000L + baseMilliseconds * 1_000_000L,
            orientationWxyz = FloatArray(4) { index -> buffer.getFloat(8 + index * 4) },
        )
    }

    public data class RawImu(
        val gyroscopeVendorUnits: FloatArray,
        val accelerationVendorUnits: FloatArray,
        val magneticVendorUnits: FloatArray,
        val temperatureCelsius: Float,
        val deviceTimestampNanos: Long,
        val vsyncTimestampNanos: Long,
        val reportDeviceTimestampNanos: Long,
    ) {
        /**
         * Returns null if any acceleration or gyroscope value is NaN or infinite. The magnetometer
         * and temperature values are not checked.
         */
        public fun toTrackingSample(hostTimestampNanos: Long): ImuSample? {
            if (accelerationVendorUnits.any { !it.isFinite() } ||
                gyroscopeVendorUnits.any { !it.isFinite() }
            ) {
                return null
            }
            return ImuSample(
                deviceTimestampNanos = deviceTimestampNanos,
                accelerationMetersPerSecondSquared = accelerationVendorUnits.scaleAxes(SensorManager.GRAVITY_EARTH),
                angularVelocityRadiansPerSecond = gyroscopeVendorUnits.scaleAxes(1f),
                magneticField = null,
                temperatureCelsius = temperatureCelsius,
                accuracy = 2,
                hostTimestampNanos = hostTimestampNanos,
                transportMetadata = ImuTransportMetadata(vsyncTimestampNanos = vsyncTimestampNanos),
                clock = rawClock,
            )
        }

        /**
         * Keeps x and negates y and z. For example, [1, 2, 3] with a scale of 1 gives [1, -2, -3].
         * The array needs at least three elements.
         */
        private fun FloatArray.scaleAxes(scale: Float): FloatArray = floatArrayOf(
            this[0] * scale,
            -this[1] * scale,
            -this[2] * scale,
        )
    }

    public fun decodeRaw(packet: Packet): RawImu? {
        // Payload layout: counter µs at 0, base ms at 4, temperature at 8, gyroscope at 10,
        // acceleration at 22, magnetometer at 34, and ages at 46 and 52. The last age ends at byte
        // 54, which the 56-byte minimum covers.
        if (packet.messageId != RAW_MESSAGE_ID || packet.payload.size < 56) return null
        val buffer = ByteBuffer.wrap(packet.payload).order(ByteOrder.LITTLE_ENDIAN)
        val baseMilliseconds = buffer.getInt(4).toUInt().toLong()
        val base = baseMilliseconds * 1_000_000L
        fun vector(offset: Int): FloatArray =
            FloatArray(3) { index -> buffer.getFloat(offset + index * 4) }
        // 24-bit little-endian sample age.
        fun age(offset: Int): Long = (
            packet.payload[offset].toLong() and 0xffL
        ) or ((packet.payload[offset + 1].toLong() and 0xffL) shl 8) or (
            (packet.payload[offset + 2].toLong() and 0xffL) shl 16
            )
        val packetMicroseconds = buffer.getInt(0).toUInt().toLong()
        // Sample timestamps: base milliseconds plus the packet counter minus the sample age.
        fun waveformDeviceTimestamp(ageMicroseconds: Long): Long =
            base + (packetMicroseconds - ageMicroseconds) * 1_000L
        // Same formula as the device timestamp. Only the age offset passed in differs.
        fun waveformVsyncTimestamp(ageMicroseconds: Long): Long =
            base + (packetMicroseconds - ageMicroseconds) * 1_000L
        // The report time is the packet time with no age subtracted.
        val reportDeviceTimestamp = base + packetMicroseconds * 1_000L
        return RawImu(
            gyroscopeVendorUnits = vector(10),
            accelerationVendorUnits = vector(22),
            magneticVendorUnits = vector(34),
            // Raw value in 0.2 °C steps, capped at 100 °C.
            temperatureCelsius = minOf(100f, (buffer.getShort(8).toInt() and 0xffff) * 0.2f),
            deviceTimestampNanos = waveformDeviceTimestamp(age(46)),
            vsyncTimestampNanos = waveformVsyncTimestamp(age(52)),
            reportDeviceTimestampNanos = reportDeviceTimestamp,
        )
    }
}
