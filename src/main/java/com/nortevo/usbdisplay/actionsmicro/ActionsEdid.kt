/*
 * Reads display modes from an EDID block found at byte 0, 1 or 2 of the buffer. The block is
 * accepted only after its 8-byte header matches and its 128 bytes sum to 0 mod 256. Each usable
 * detailed timing descriptor becomes a width, height and refresh rate, and a mode listed twice
 * appears once.
 */
package com.nortevo.usbdisplay.actionsmicro

import com.nortevo.usbdisplay.DisplayMode
import kotlin.math.roundToInt

fun edidModes(data: ByteArray): List<DisplayMode> {
    val offset = (0..2).firstOrNull { candidate ->
        data.size >= candidate + 128 &&
            byteArrayOf(0, -1, -1, -1, -1, -1, -1, 0).indices.all { data[candidate + it] == byteArrayOf(0, -1, -1, -1, -1, -1, -1, 0)[it] }
    } ?: error("Actions EDID header missing")
    require((0 until 128).sumOf { data[offset + it].toInt() and 255 } % 256 == 0) { "Actions EDID checksum invalid" }
    fun byte(index: Int) = data[offset + index].toInt() and 255
    // Detailed timing descriptors: four 18-byte blocks starting at byte 54.
    return (54..108 step 18).mapNotNull { index ->
        val clock = (byte(index) or (byte(index + 1) shl 8)) * 10_000
        // A zero clock marks a descriptor that holds no timing, and bit 7 of byte 17 marks an
        // interlaced mode, so both are skipped.
        if (clock == 0 || byte(index + 17) and 0x80 != 0)
            return@mapNotNull null
        val hActive = byte(index + 2) or ((byte(index + 4) and 0xf0) shl 4)
        val hBlank = ((byte(index + 4) and 0x0f) shl 8) or byte(index + 3)
        val vActive = byte(index + 5) or ((byte(index + 7) and 0xf0) shl 4)
        val vBlank = ((byte(index + 7) and 0x0f) shl 8) or byte(index + 6)
        // For example, a clock of 148_500_000 with 1920+280 by 1080+45 gives 148_500_000 / (2200 ×
        // 1125) = 60.
        val hertz = (clock.toDouble() / ((hActive + hBlank).toLong() * (vActive + vBlank))).roundToInt()
        // Modes faster than 60 Hz are dropped.
        if (hActive > 0 && vActive > 0 && hertz in 1..60) DisplayMode(hActive, vActive, hertz) else null
    }.distinct()
}
