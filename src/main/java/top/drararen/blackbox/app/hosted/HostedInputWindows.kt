package top.drararen.blackbox.app.hosted

import android.graphics.Region
import android.graphics.RectF
import android.view.View

/**
 * The windows of one hosted surface, as HostedInput routes events to them. views() lists root views
 * bottom to top; bounds and touch regions are in the coordinates of the hosted surface.
 */
interface HostedInputWindows {
    fun views(): List<View>

    fun bounds(view: View): RectF

    fun touchRegion(view: View): Region
}
