package com.nortevo.usbdisplay.actionsmicro

import com.nortevo.usbdisplay.DisplayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ActionsEdidTest {
    /** One EDID block after `lead` bytes of report prefix, holding the given detailed timings. */
    private fun edid(lead: Int, vararg timings: IntArray): ByteArray {
        val block = IntArray(128)
        intArrayOf(0, 255, 255, 255, 255, 255, 255, 0).copyInto(block)
        timings.forEachIndexed { slot, timing -> timing.copyInto(block, 54 + slot * 18) }
        block[127] = (256 - block.sum() % 256) % 256
        return ByteArray(lead) { 0x55 } + ByteArray(128) { block[it].toByte() }
    }

    /** Detailed timing descriptor: pixel clock in 10 kHz units, active and blanking sizes. */
    private fun timing(clock: Int, h: Int, hBlank: Int, v: Int, vBlank: Int, interlaced: Boolean = false) = IntArray(18).also {
        it[0] = clock and 255; it[1] = clock shr 8
        it[2] = h and 255; it[3] = hBlank and 255; it[4] = (h shr 8 shl 4) or (hBlank shr 8)
        it[5] = v and 255; it[6] = vBlank and 255; it[7] = (v shr 8 shl 4) or (vBlank shr 8)
        it[17] = if (interlaced) 0x80 else 0x18
    }

    @Test
    fun detailedTimingsBecomeModesUpTo60Hz() {
        val data = edid(
            2,
            timing(14_850, 1920, 280, 1080, 45),
            timing(7_425, 1280, 370, 720, 30),
            timing(7_425, 1920, 280, 1080, 22, interlaced = true),
            timing(18_562, 1920, 280, 1080, 45),
        )
        assertEquals(listOf(DisplayMode(1920, 1080, 60), DisplayMode(1280, 720, 60)), edidModes(data))
    }

    @Test
    fun missingHeaderOrBadChecksumIsRejected() {
        val data = edid(0, timing(14_850, 1920, 280, 1080, 45))
        data[100] = (data[100] + 1).toByte()
        assertThrows(IllegalArgumentException::class.java) { edidModes(data) }
        assertThrows(IllegalStateException::class.java) { edidModes(ByteArray(3) + data.copyOfRange(0, 128)) }
    }
}
