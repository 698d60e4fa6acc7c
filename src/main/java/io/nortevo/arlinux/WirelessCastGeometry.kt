package io.nortevo.arlinux

import android.graphics.PointF
import android.graphics.Rect
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Where a cast frame lands on an output surface. The visible part of the source is its centred
 * cropX x cropY share; it is turned clockwise by [turns] quarter turns and fitted, centred and with
 * its aspect kept, into the output. [image] is that rectangle in output pixels; [source] maps a
 * point of it (0..1, top-down) back to the full source frame (0..1, top-down).
 */
internal class WirelessCastGeometry(
    outputWidth: Int,
    outputHeight: Int,
    sourceWidth: Int,
    sourceHeight: Int,
    private val turns: Int,
    private val cropX: Float,
    private val cropY: Float,
) {
    val image: Rect

    init {
        val visibleWidth = sourceWidth * cropX
        val visibleHeight = sourceHeight * cropY
        val sideways = turns % 2 != 0
        val shownWidth = if (sideways) visibleHeight else visibleWidth
        val shownHeight = if (sideways) visibleWidth else visibleHeight
        val scale = if (shownWidth > 0f && shownHeight > 0f) {
            min(outputWidth / shownWidth, outputHeight / shownHeight)
        } else {
            0f
        }
        val width = (shownWidth * scale).roundToInt()
        val height = (shownHeight * scale).roundToInt()
        val left = (outputWidth - width) / 2
        val top = (outputHeight - height) / 2
        image = Rect(left, top, left + width, top + height)
    }

    fun source(x: Float, y: Float): PointF {
        // Undo the clockwise turns: one turn shows source (sx, sy) at (1 - sy, sx).
        val (u, v) = when (Math.floorMod(turns, 4)) {
            1 -> y to 1f - x
            2 -> 1f - x to 1f - y
            3 -> 1f - y to x
            else -> x to y
        }
        return PointF(0.5f + (u - 0.5f) * cropX, 0.5f + (v - 0.5f) * cropY)
    }
}
