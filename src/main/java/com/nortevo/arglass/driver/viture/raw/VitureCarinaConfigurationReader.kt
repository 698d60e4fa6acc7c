/*
 * Reads a configuration blob from the glasses through a caller-supplied transfer function, which
 * returns the number of bytes moved. read asks for metadata whose bytes 4–5 give the blob length,
 * then fetches the blob in chunks. Each request goes through exchange, which writes five bytes to
 * endpoint 0x04 and validates the reply header. Record keeps the joined payload and the metadata
 * reply, either for native decoding or for passing on raw.
 */
package com.nortevo.arglass.driver.viture.raw

import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuRawCalibrationPayload
import com.nortevo.arglass.NativeBridge

internal object VitureCarinaConfigurationReader {
    private const val HEADER_BYTES = 6
    private const val METADATA_CAPACITY = 256

    fun configurationChunkBytes(usbSpeed: Int): Int {
        require(usbSpeed >= 0) { "USB speed must be the libusb speed enum" }
        // Speeds below 4 in the libusb enum, which are below SuperSpeed, use 256-byte chunks;
        // faster links use 512.
        return if (usbSpeed < 4) METADATA_CAPACITY else 512
    }

    fun inputEndpoint(hardwareType: Int): Int =
        if (hardwareType in 10..29) 0x85 else 0x84

    fun read(hardwareType: Int, usbSpeed: Int, transfer: (Int, ByteArray, Int) -> Int): Record? {
        val input = inputEndpoint(hardwareType)
        val chunkSize = configurationChunkBytes(usbSpeed)
        // Reads and drops whatever is pending on the input endpoint before the first request; the
        // result is not checked.
        transfer(input, ByteArray(chunkSize), 100)
        val metadata = exchange(transfer, input, 0xe4, 0, METADATA_CAPACITY) ?: return null
        val length = declaredLength(metadata)
        // A declared length of 99 or less, zero included, ends the read.
        if (length <= 99) return null
        val configuration = ByteArray(length)
        var offset = 0
        while (offset < length) {
            // Example: a length of 1300 with 512-byte chunks makes requests of 512, 512 and 276.
            val count = minOf(chunkSize, length - offset)
            val reply = exchange(
                transfer,
                input,
                0xe5,
                count,
                count + HEADER_BYTES,
            ) ?: return null
            // Each reply must declare the chunk length and carry exactly that many payload bytes
            // after the six-byte header, or the whole read fails.
            if (declaredLength(reply) != count || reply.size != count + HEADER_BYTES) {
                return null
            }
            reply.copyInto(
                destination = configuration,
                destinationOffset = offset,
                startIndex = HEADER_BYTES,
                endIndex = HEADER_BYTES + count,
            )
            offset += count
        }
        return Record(configuration, metadata)
    }

    private fun exchange(
        transfer: (Int, ByteArray, Int) -> Int,
        input: Int,
        command: Int,
        argument: Int,
        replyCapacity: Int,
    ): ByteArray? {
        val request = byteArrayOf(
            0xfa.toByte(),
            0x55,
            command.toByte(),
            (argument ushr 8).toByte(),
            argument.toByte(),
        )
        // A short write fails the exchange; the argument goes out big-endian in bytes 3 and 4,
        // keeping only its low 16 bits.
        if (transfer(0x04, request, 1_500) != request.size) return null
        val reply = ByteArray(replyCapacity)
        val count = transfer(input, reply, 1_500)
        // A reply shorter than the header or longer than the buffer is refused, as is one whose
        // byte 2 does not echo the command or whose byte 3 is not zero.
        if (count !in HEADER_BYTES..replyCapacity) return null
        if ((reply[2].toInt() and 0xff) != command || reply[3].toInt() != 0) return null
        return reply.copyOf(count)
    }

    private fun declaredLength(reply: ByteArray): Int =
        (((reply[4].toInt() and 0xff) shl 8) or (reply[5].toInt() and 0xff))

    data class Record internal constructor(
        val protobufBytes: ByteArray,
        val metadataReply: ByteArray,
    ) {
        fun decodeFactory(): VitureCarinaFactoryConfiguration =
            NativeBridge.decodeVitureCarinaConfiguration(protobufBytes)

        fun decodeSensorCorrection(): VitureCarinaSensorCorrection? {
            val coefficients = NativeBridge.decodeVitureCarinaSensorCoefficients(protobufBytes)
                ?: return null
            // Expects two rates, then the accelerometer bias, accelerometer scale and gyroscope
            // bias triples, so at least 11 values are read.
            return VitureCarinaSensorCorrection(
                accelerationRate = coefficients[0],
                gyroscopeRate = coefficients[1],
                accelerationBias = coefficients.copyOfRange(2, 5),
                accelerationScale = coefficients.copyOfRange(5, 8),
                gyroscopeBias = coefficients.copyOfRange(8, 11),
            )
        }

        // Calibration stays unavailable, but copies of the full metadata reply (header included)
        // and of the header-free payload are attached.
        fun unqualifiedCalibration(): ImuCalibrationData = ImuCalibrationData.unavailable().copy(
            rawPayloads = listOf(
                ImuRawCalibrationPayload(
                    format = "viture.carina-config-metadata",
                    id = 0xe4,
                    bytes = metadataReply.copyOf(),
                ),
                ImuRawCalibrationPayload(
                    format = "viture.carina-config-protobuf",
                    id = 0xe5,
                    bytes = protobufBytes.copyOf(),
                ),
            ),
        )
    }
}
