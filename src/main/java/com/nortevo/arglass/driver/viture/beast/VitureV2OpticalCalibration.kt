/*
 * Turns the per-eye frustum floats in a calibration packet into stereo tangent fields of view
 * marked as device calibration. parse checks the packet size and the two positive panel dimensions
 * at offsets 8 and 12. It then runs projection on the four-float blocks at offsets 80 and 120, and
 * a null from either eye discards the whole result.
 */
package com.nortevo.arglass.driver.viture.beast

import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.GlassesProjectionSource
import com.nortevo.arglass.GlassesStereoOpticalProjection
import com.nortevo.arglass.GlassesTangentFov
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Parses the per-eye frusta from packet 0x3101. */
internal object VitureV2OpticalCalibration {
    private const val NEAR = 0.05f

    fun parse(packet: ByteArray?): GlassesStereoOpticalProjection? {
        // 136 bytes is where the right eye's block ends: offset 120 plus four 4-byte floats.
        if (packet == null || packet.size < 136) return null
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val width = buffer.getInt(8)
        val height = buffer.getInt(12)
        if (width <= 0 || height <= 0) return null
        val left = projection(buffer, 80, width, height, "left") ?: return null
        val right = projection(buffer, 120, width, height, "right") ?: return null
        return GlassesStereoOpticalProjection(left, right, width, height)
    }

    private fun projection(
        buffer: ByteBuffer,
        offset: Int,
        width: Int,
        height: Int,
        eye: String,
    ): GlassesOpticalProjection? {
        val source = FloatArray(4) { buffer.getFloat(offset + it * 4) }
        if (source.any { !it.isFinite() }) return null
        val (rawLeft, rawRight, rawBottom, rawTop) = source
        if (rawLeft >= rawRight || rawBottom >= rawTop) return null

        // Width and height cancel out below, up to float rounding: tan[0] is rawLeft, tan[1] is
        // rawRight, tan[2] is -rawTop*yBias and tan[3] is -rawBottom*yBias. For example, raw
        // (-0.5, 0.6, -0.4, 0.45) on a 1080-high panel gives -0.5, 0.6, -0.5 and about 0.444.
        val fx = width / (rawRight - rawLeft)
        val fy = height / (rawTop - rawBottom)
        val nearX = width * NEAR / fx
        val nearY = height * NEAR / fy
        val centerX = (1f - 2f / width * (-0.5f - fx * rawLeft + 0.5f)) * nearX
        val centerY = (2f / height * (-0.5f - fy * rawBottom + 0.5f) - 1f) * nearY
        // Height-1080 panels scale the vertical extent by 10/9.
        val yBias = if (height == 1080) 1.1111112f else 1f
        val tan = listOf(
            (centerX - nearX) * 0.5f / NEAR,
            (nearX + centerX) * 0.5f / NEAR,
            (centerY - nearY) * 0.5f * yBias / NEAR,
            (nearY + centerY) * 0.5f * yBias / NEAR,
        )
        if (tan.any { !it.isFinite() }) return null
        // Given the trace above, this accepts only frusta with rawLeft < 0 < rawRight and
        // rawBottom < 0 < rawTop.
        if (tan[0] >= 0f || tan[1] <= 0f || tan[2] >= 0f || tan[3] <= 0f) return null
        return GlassesOpticalProjection(
            tangents = GlassesTangentFov(tan[0], tan[1], tan[3], tan[2]),
            source = GlassesProjectionSource.DEVICE_CALIBRATION,
            sourceId = "viture.v2-packet.0x3101.$eye-frustum",
        )
    }
}
