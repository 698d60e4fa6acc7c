/*
 * Builds and reads the little-endian frame every channel shares: a 16-byte header holding total
 * length, a reversed four-character channel name, a magic and a value, followed by the payload.
 */
package com.nortevo.usbdisplay.sagetech.driver

import java.nio.ByteBuffer
import java.nio.ByteOrder

object SagetechProtocol {
    data class Packet(val data: ByteArray, val channel: String, val magic: Int, val payloadLength: Int)

    fun bytes(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    // Header: total length, channel name written reversed, magic, value; then the payload.
    fun packet(channel: String, magic: Int, value: Int, payload: ByteArray): ByteArray {
        /**
         * The length includes the header, so an empty payload gives 16. A four-byte ASCII channel
         * keeps the magic at offset 8.
         */
        return bytes(payload.size + 16)
            .putInt(payload.size + 16)
            .put(channel.reversed().toByteArray(Charsets.US_ASCII))
            .putInt(magic)
            .putInt(value)
            .put(payload)
            .array()
    }

    /**
     * The original array is kept, with any bytes beyond the declared length; the reversed channel
     * name is turned back, and the value field at 12 is not read.
     */
    fun parse(data: ByteArray): Packet {
        require(data.size >= 16) { "Short Sagetech packet" }
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val length = buffer.int
        require(length in 16..data.size) { "Invalid Sagetech packet length $length" }
        return Packet(
            data = data,
            channel = String(data, 4, 4, Charsets.US_ASCII).reversed(),
            magic = buffer.getInt(8),
            payloadLength = length - 16
        )
    }
}
