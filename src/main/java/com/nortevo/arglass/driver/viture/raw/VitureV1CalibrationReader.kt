/*
 * Reads a calibration blob from the glasses through a caller-supplied request/response function.
 * One metadata request gives the version, size and expected CRC32. The data is then pulled in
 * chunks of at most 45 bytes and checked against that CRC. Any failed check gives null. A returned
 * Record keeps the raw bytes and metadata, decodes factory calibration on demand and wraps
 * everything as ImuCalibrationData.
 */
package com.nortevo.arglass.driver.viture.raw

import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuRawCalibrationPayload
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

internal object VitureV1CalibrationReader {

    fun read(exchange: (command: Int, payload: ByteArray) -> ByteArray?): Record? {
        val metadata = exchange(CMD_FLAT_BUFFER_INFO, ByteArray(0)) ?: return null
        // Metadata layout is a zero status byte, a little-endian 16-bit version at 1, then a
        // big-endian size at 3 and CRC at 7, so it needs 11 bytes.
        if (metadata.size < 11 || metadata[0] != 0.toByte()) return null
        val metadataBuffer = ByteBuffer.wrap(metadata)
        val version = metadataBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort(1).toInt() and 0xffff
        val declaredSize = metadataBuffer.order(ByteOrder.BIG_ENDIAN).getInt(3).toLong() and 0xffff_ffffL
        val expectedCrc = metadataBuffer.getInt(7).toLong() and 0xffff_ffffL
        // The size must lie between 1 and 102400 bytes before any buffer is allocated.
        if (version > 1000 || declaredSize !in 1L..MAX_CALIBRATION_BYTES.toLong()) return null
        val size = declaredSize.toInt()

        val calibration = ByteArray(size)
        var offset = 0
        var retried = false
        while (offset < size) {
            // For a size of 100, requests ask for 45, 45, then 10 bytes.
            val requested = minOf(MAX_CHUNK_BYTES, size - offset)
            val request = ByteArray(12)
            // The request keeps the metadata byte orders: a little-endian version at 0, then a
            // big-endian offset, chunk length and total size.
            ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).putShort(0, version.toShort())
            ByteBuffer.wrap(request).order(ByteOrder.BIG_ENDIAN)
                .putInt(2, offset)
                .putShort(6, requested.toShort())
                .putInt(8, size)

            val response = exchange(CMD_FLAT_BUFFER_DATA, request)
            if (response == null || response.isEmpty() || response[0] != 0.toByte()) {
                // A failed chunk request is retried once before giving up.
                if (retried) return null
                retried = true
                continue
            }
            // The first response byte is a status; the rest is data, which may be shorter than
            // requested, so the offset advances by the count received.
            val chunkSize = response.size - 1
            // An empty chunk would loop forever, and an oversized one would write past the buffer,
            // so both abort.
            if (chunkSize == 0 || chunkSize > requested) return null
            response.copyInto(calibration, offset, startIndex = 1)
            offset += chunkSize
            // The retry flag resets after each good chunk, so every chunk gets one retry.
            retried = false
        }

        val crc = CRC32().apply { update(calibration) }.value
        if (crc != expectedCrc) return null
        return Record(
            version = version,
            bytes = calibration,
            crc32 = crc,
            metadataPayload = metadata.copyOf(),
        )
    }

    data class Record(
        val version: Int,
        val bytes: ByteArray,
        val crc32: Long,
        val metadataPayload: ByteArray,
    ) {
        fun decodeFactory(): VitureV1FactoryCalibration.Decoded? =
            VitureV1FactoryCalibration.parse(bytes)

        /**
         * Both raw payloads are copies, so callers cannot alter the record's arrays.
         */
        fun publicData(): ImuCalibrationData =
            ImuCalibrationData.unavailable().copy(
                stereoProjection = decodeFactory()?.stereoProjection(),
                rawPayloads = listOf(
                    ImuRawCalibrationPayload(
                        "viture.v1.calibration-metadata",
                        CMD_FLAT_BUFFER_INFO,
                        metadataPayload.copyOf(),
                    ),
                    ImuRawCalibrationPayload(
                        "viture.v1.flatbuffer",
                        CMD_FLAT_BUFFER_DATA,
                        bytes.copyOf(),
                    ),
                ),
            )
    }

    private const val CMD_FLAT_BUFFER_INFO = 107
    private const val CMD_FLAT_BUFFER_DATA = 108
    private const val MAX_CHUNK_BYTES = 45
    private const val MAX_CALIBRATION_BYTES = 100 * 1024
}
