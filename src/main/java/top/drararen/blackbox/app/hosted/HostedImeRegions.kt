package top.drararen.blackbox.app.hosted

import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

/**
 * Touchable areas of a hosted keyboard, kept from its "windowBounds" events: rectangles
 * "left,top,width,height" joined by ";", in hosted-surface pixels. An empty text clears them.
 */
class HostedImeRegions {
    private val region = Region()

    fun update(text: String) {
        val next = Region()
        for (part in text.split(';')) {
            val values = part.split(',').mapNotNull { it.trim().toIntOrNull() }
            // Malformed entries and empty rectangles are skipped.
            if (values.size != 4 || values[2] <= 0 || values[3] <= 0) continue
            next.op(Rect(values[0], values[1], values[0] + values[2], values[1] + values[3]), Region.Op.UNION)
        }
        region.set(next)
    }

    /** A copy, so callers may translate or clip it. */
    fun region(): Region = Region(region)

    fun bounds(): RectF = RectF(region.bounds)

    fun contains(x: Float, y: Float): Boolean = region.contains(x.toInt(), y.toInt())

    fun clear() {
        region.setEmpty()
    }
}
