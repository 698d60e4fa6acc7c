package top.drararen.blackbox.app.hosted

import android.graphics.Rect
import android.view.Surface

/**
 * Host-side sink for layers the guest renders on their own (hosted roots and SurfaceViews, video
 * among them). Each layer gets a Surface to draw into and is placed by the guest.
 */
interface HostedLayerOutput {
    fun create(width: Int, height: Int, video: Boolean): Input

    interface Input : AutoCloseable {
        val surface: Surface

        /** Frame and clip are in hosted-surface pixels; a higher order stacks above a lower one. */
        fun place(bounds: Rect, clip: Rect, order: Long)

        override fun close()
    }
}
