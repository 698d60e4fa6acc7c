package top.drararen.blackbox.app.hosted

import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.view.View

/**
 * The windows this process shows on one display, in the order they were added (bottom to top).
 * displayId is read on every call, so the display may be created after this object. Positions and
 * touch regions come from the window manager's layout of each window on that display.
 */
class HostedDisplayWindows(private val displayId: () -> Int) : HostedInputWindows {
    override fun views(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = HostedPlatform.method(global, "getInstance").invoke(null)
        val lock = HostedPlatform.field(global, "mLock").get(instance)!!
        val display = displayId()
        // The list is copied under the manager's lock, so windows added meanwhile cannot break it.
        return synchronized(lock) { (HostedPlatform.field(global, "mViews").get(instance) as List<*>).toList() }
            .filterIsInstance<View>()
            .filter { it.isAttachedToWindow && it.display?.displayId == display }
    }

    override fun bounds(view: View): RectF {
        val location = IntArray(2).also(view::getLocationOnScreen)
        return RectF(
            location[0].toFloat(),
            location[1].toFloat(),
            (location[0] + view.width).toFloat(),
            (location[1] + view.height).toFloat(),
        )
    }

    /**
     * Uses the touchable insets the window last computed (what it reports to the window manager):
     * 1 = content insets, 2 = visible insets, 3 = the given region; anything else is the whole
     * window.
     */
    override fun touchRegion(view: View): Region {
        val window = Rect(0, 0, view.width, view.height)
        val region = runCatching {
            val viewRoot = HostedPlatform.method(View::class.java, "getViewRootImpl").invoke(view)!!
            val attachInfo = HostedPlatform.field(viewRoot.javaClass, "mAttachInfo").get(viewRoot)!!
            val insets = HostedPlatform.field(attachInfo.javaClass, "mGivenInternalInsets").get(attachInfo)!!
            val mode = HostedPlatform.field(insets.javaClass, "mTouchableInsets").getInt(insets)
            when (mode) {
                1, 2 -> {
                    val frame = HostedPlatform.field(insets.javaClass, if (mode == 1) "contentInsets" else "visibleInsets")
                        .get(insets) as Rect
                    Region(frame.left, frame.top, window.right - frame.right, window.bottom - frame.bottom)
                }
                3 -> Region(HostedPlatform.field(insets.javaClass, "touchableRegion").get(insets) as Region)
                else -> Region(window)
            }
        }.getOrElse { Region(window) }
        val bounds = bounds(view)
        region.translate(bounds.left.toInt(), bounds.top.toInt())
        return region
    }
}
