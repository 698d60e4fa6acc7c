package com.nortevo.arglass

import com.nortevo.arglass.driver.xreal.XrealImuCommandProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

class XrealImuCommandProtocolTest {
    /** 0xaa, CRC32 of the body, then the body: length (2 bytes LE), command, payload. */
    private fun frame(command: Int, payload: ByteArray): ByteArray {
        val body = ByteBuffer.allocate(3 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((3 + payload.size).toShort()).put(command.toByte()).put(payload).array()
        val crc = CRC32().apply { update(body) }.value.toInt()
        return ByteBuffer.allocate(5 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(0xaa.toByte()).putInt(crc).put(body).array()
    }

    @Test
    fun readsProtocolIdentifierAndPadsShortOnes() {
        assertEquals(0x04030201, XrealImuCommandProtocol.protocolIdentifier(frame(0x1a, byteArrayOf(1, 2, 3, 4))))
        assertEquals(0xffff0201.toInt(), XrealImuCommandProtocol.protocolIdentifier(frame(0x1a, byteArrayOf(1, 2))))
    }

    @Test
    fun rejectsCorruptedWrongAndRefusedResponses() {
        val corrupted = frame(0x1a, byteArrayOf(1, 2)).also { it[it.size - 1] = 9 }
        assertThrows(IllegalStateException::class.java) { XrealImuCommandProtocol.protocolIdentifier(corrupted) }
        assertThrows(IllegalStateException::class.java) { XrealImuCommandProtocol.payload(frame(0x19, byteArrayOf(0)), 0x1a) }
        XrealImuCommandProtocol.requireStreamAcknowledgement(frame(0x19, byteArrayOf(0)))
        assertThrows(IllegalStateException::class.java) {
            XrealImuCommandProtocol.requireStreamAcknowledgement(frame(0x19, byteArrayOf(1)))
        }
    }
}
