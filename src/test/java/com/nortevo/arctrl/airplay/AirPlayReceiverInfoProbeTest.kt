package com.nortevo.arctrl.airplay

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A receiver's binary-plist /info answer read into its display (BinaryPlistParser). */
class AirPlayReceiverInfoProbeTest {
    /** Writes a binary plist of maps, lists, ints and ASCII strings, with one-byte references. */
    private fun bplist(root: Any): ByteArray {
        val objects = mutableListOf<ByteArray>()
        fun length(marker: Int, count: Int) =
            if (count < 15) byteArrayOf((marker or count).toByte()) else byteArrayOf((marker or 15).toByte(), 0x10, count.toByte())
        fun add(value: Any): Int {
            val bytes = when (value) {
                is Map<*, *> -> {
                    val keys = value.keys.map { add(it!!) }
                    val values = value.values.map { add(it!!) }
                    length(0xd0, value.size) + (keys + values).map(Int::toByte)
                }
                is List<*> -> value.map { add(it!!) }.let { refs -> length(0xa0, refs.size) + refs.map(Int::toByte) }
                is Int -> byteArrayOf(0x12, (value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
                else -> value.toString().toByteArray(Charsets.US_ASCII).let { length(0x50, it.size) + it }
            }
            objects += bytes
            return objects.size - 1
        }
        val top = add(root)
        val out = ByteArrayOutputStream()
        out.write("bplist00".toByteArray())
        val offsets = objects.map { bytes -> out.size().also { out.write(bytes) } }
        val table = out.size()
        offsets.forEach { out.write(byteArrayOf((it shr 8).toByte(), it.toByte())) }
        out.write(ByteArray(6) + byteArrayOf(2, 1))
        listOf(objects.size, top, table).forEach { value -> out.write(ByteArray(7) + byteArrayOf(value.toByte())) }
        return out.toByteArray()
    }

    @Test
    fun primaryDisplayPrefersPixelsAndTheDisplayBitRate() {
        val info = bplist(
            mapOf(
                "maxBitrate" to 20000,
                "displays" to listOf(
                    mapOf(
                        "width" to 1280,
                        "height" to 720,
                        "widthPixels" to 2560,
                        "heightPixels" to 1440,
                        "maxFPS" to 60,
                        "maxVideoBitRate" to 30_000_000,
                    ),
                    mapOf("widthPixels" to 640, "heightPixels" to 480),
                ),
            ),
        )
        assertEquals(
            AirPlayReceiverInfoProbe.ReceiverDisplay(2560, 1440, 2560, 1440, 60, 30_000_000),
            AirPlayReceiverInfoProbe.parsePrimaryDisplay(info),
        )
    }

    @Test
    fun rootBitRateInKilobitsAndPointSizesServeWhenTheDisplayHasNone() {
        val info = bplist(mapOf("maxBitrate" to 20000, "displays" to listOf(mapOf("width" to 1920, "height" to 1080))))
        assertEquals(
            AirPlayReceiverInfoProbe.ReceiverDisplay(1920, 1080, null, null, null, 20_000_000),
            AirPlayReceiverInfoProbe.parsePrimaryDisplay(info),
        )
    }

    @Test
    fun malformedOrSizelessInfoGivesNoDisplay() {
        val info = bplist(mapOf("displays" to listOf(mapOf("width" to 1920, "height" to 1080))))
        assertNull(AirPlayReceiverInfoProbe.parsePrimaryDisplay(info.copyOf(info.size - 10)))
        assertNull(AirPlayReceiverInfoProbe.parsePrimaryDisplay("<plist/>".toByteArray()))
        assertNull(AirPlayReceiverInfoProbe.parsePrimaryDisplay(bplist(mapOf("displays" to listOf(mapOf("maxFPS" to 60))))))
    }
}
