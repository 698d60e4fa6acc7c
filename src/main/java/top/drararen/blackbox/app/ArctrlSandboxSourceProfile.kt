/*
 * Holds one process-wide virtual screen size for sandboxed apps and reports it as pixels, dp,
 * DisplayMetrics or a Configuration. configureForDisplays reads the physical modes of a target
 * display and a host display. It picks a landscape size with the target's aspect ratio, a 1920
 * long edge or a 1080 short edge, then shrinks that size to fit the host and saves it as the
 * constrained size. setFullWidthContentLayout can swap in a size from the caller and later restore
 * the constrained one. Every getter reads these same mutable fields, and portrait results are the
 * landscape size with its edges swapped.
 */
package top.drararen.blackbox.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import kotlin.jvm.JvmStatic
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import top.drararen.blackbox.BlackBoxCore

object ArctrlSandboxSourceProfile {
    private const val DEFAULT_LANDSCAPE_SOURCE_WIDTH = 1920
    private const val DEFAULT_LANDSCAPE_SOURCE_HEIGHT = 1080

    /**
     * Current landscape size returned by every getter; width is the long edge whenever it was set
     * by configureForTargetAndHost or by full-width mode.
     */
    private var landscapeSourceWidth = DEFAULT_LANDSCAPE_SOURCE_WIDTH
    private var landscapeSourceHeight = DEFAULT_LANDSCAPE_SOURCE_HEIGHT
    /**
     * Copy of the last size computed from the displays, kept so that turning full-width mode off
     * can restore it.
     */
    private var constrainedLandscapeSourceWidth = DEFAULT_LANDSCAPE_SOURCE_WIDTH
    private var constrainedLandscapeSourceHeight = DEFAULT_LANDSCAPE_SOURCE_HEIGHT
    private var fullWidthContentLayout = false

    @JvmStatic
    fun configureForDisplays(sourceDisplayId: Int, launchDisplayId: Int) {
        val source = displaySize(sourceDisplayId)
        val host = displaySize(launchDisplayId)
        configureForTargetAndHost(source.x, source.y, host.x, host.y)
        ArctrlSandboxMirrorProjection.logInfo(
            "Configured sandbox source profile from display #$sourceDisplayId " +
                "target=${source.x}x${source.y} launchDisplay=#$launchDisplayId " +
                "host=${host.x}x${host.y} profile=${landscapeSourceWidth}x${landscapeSourceHeight}"
        )
    }

    private fun configureForTargetAndHost(
        targetWidth: Int,
        targetHeight: Int,
        hostWidth: Int,
        hostHeight: Int
    ) {
        if (targetWidth > 0 && targetHeight > 0) {
            val ratio = max(targetWidth, targetHeight).toDouble() /
                min(targetWidth, targetHeight).toDouble()
            // Wide targets keep a 1920 long edge and narrower ones keep a 1080 short edge. For
            // example, 2400x1080 has a ratio of 2.22 and gives 1920x864, while 2048x1536 has a
            // ratio of 1.33 and gives 1440x1080.
            if (ratio >= 16.0 / 9.0) {
                landscapeSourceWidth = DEFAULT_LANDSCAPE_SOURCE_WIDTH
                landscapeSourceHeight = evenFloor(DEFAULT_LANDSCAPE_SOURCE_WIDTH / ratio)
            } else {
                landscapeSourceHeight = DEFAULT_LANDSCAPE_SOURCE_HEIGHT
                landscapeSourceWidth = evenFloor(DEFAULT_LANDSCAPE_SOURCE_HEIGHT * ratio)
            }
        } else {
            landscapeSourceWidth = DEFAULT_LANDSCAPE_SOURCE_WIDTH
            landscapeSourceHeight = DEFAULT_LANDSCAPE_SOURCE_HEIGHT
        }
        if (hostWidth > 0 && hostHeight > 0) {
            val hostLongEdge = max(hostWidth, hostHeight)
            val hostShortEdge = min(hostWidth, hostHeight)
            // Scale is capped at 1, so the profile can shrink to fit the host but never grows. A
            // 1920x864 profile on a 960x540 host gets scale min(0.5, 0.625) = 0.5 and becomes
            // 960x432.
            val scale = min(
                1.0,
                min(
                    hostLongEdge / landscapeSourceWidth.toDouble(),
                    hostShortEdge / landscapeSourceHeight.toDouble()
                )
            )
            if (scale < 1.0) {
                landscapeSourceWidth = evenFloor(landscapeSourceWidth * scale)
                landscapeSourceHeight = evenFloor(landscapeSourceHeight * scale)
            }
        }
        constrainedLandscapeSourceWidth = landscapeSourceWidth
        constrainedLandscapeSourceHeight = landscapeSourceHeight
        // Reconfiguring always leaves full-width mode off, so a later enabling call takes effect
        // again.
        fullWidthContentLayout = false
    }

    @JvmStatic
    fun setFullWidthContentLayout(width: Int, height: Int, enabled: Boolean): Boolean {
        if (fullWidthContentLayout == enabled) return false
        fullWidthContentLayout = enabled
        landscapeSourceWidth = if (enabled) {
            max(width, height)
        } else {
            constrainedLandscapeSourceWidth
        }
        landscapeSourceHeight = if (enabled) {
            min(width, height)
        } else {
            constrainedLandscapeSourceHeight
        }
        return true
    }

    @JvmStatic
    fun usesFullWidthContentLayout(): Boolean = fullWidthContentLayout

    @JvmStatic
    fun width(forceLandscape: Boolean): Int = width(forceLandscape, false)

    @JvmStatic
    fun height(forceLandscape: Boolean): Int = height(forceLandscape, false)

    @JvmStatic
    fun width(forceLandscape: Boolean, fullPortraitSource: Boolean): Int =
        if (forceLandscape) landscapeSourceWidth else landscapeSourceHeight

    @JvmStatic
    fun height(forceLandscape: Boolean, fullPortraitSource: Boolean): Int =
        if (forceLandscape) landscapeSourceHeight else landscapeSourceWidth

    @JvmStatic
    fun widthDp(forceLandscape: Boolean): Int = widthDp(forceLandscape, false)

    @JvmStatic
    fun heightDp(forceLandscape: Boolean): Int = heightDp(forceLandscape, false)

    @JvmStatic
    fun widthDp(forceLandscape: Boolean, fullPortraitSource: Boolean): Int =
        widthDp(forceLandscape, fullPortraitSource, currentDensityDpi())

    @JvmStatic
    fun heightDp(forceLandscape: Boolean, fullPortraitSource: Boolean): Int =
        heightDp(forceLandscape, fullPortraitSource, currentDensityDpi())

    @JvmStatic
    fun widthDp(
        forceLandscape: Boolean,
        fullPortraitSource: Boolean,
        densityDpi: Int
    ): Int = pxToDp(width(forceLandscape, fullPortraitSource), densityDpi)

    @JvmStatic
    fun heightDp(
        forceLandscape: Boolean,
        fullPortraitSource: Boolean,
        densityDpi: Int
    ): Int = pxToDp(height(forceLandscape, fullPortraitSource), densityDpi)

    @JvmStatic
    fun label(forceLandscape: Boolean): String = label(forceLandscape, false)

    @JvmStatic
    fun label(forceLandscape: Boolean, fullPortraitSource: Boolean): String {
        val dpi = currentDensityDpi()
        return "${width(forceLandscape, fullPortraitSource)}x" +
            "${height(forceLandscape, fullPortraitSource)}px/" +
            "${widthDp(forceLandscape, fullPortraitSource)}x" +
            "${heightDp(forceLandscape, fullPortraitSource)}dp@${dpi}dpi"
    }

    @JvmStatic
    fun applyDisplayMetrics(metrics: DisplayMetrics, fontScale: Float, forceLandscape: Boolean) {
        applyDisplayMetrics(metrics, fontScale, forceLandscape, false)
    }

    @JvmStatic
    fun applyDisplayMetrics(
        metrics: DisplayMetrics,
        fontScale: Float,
        forceLandscape: Boolean,
        fullPortraitSource: Boolean
    ) {
        metrics.widthPixels = width(forceLandscape, fullPortraitSource)
        metrics.heightPixels = height(forceLandscape, fullPortraitSource)
    }

    @JvmStatic
    fun createConfiguration(forceLandscape: Boolean): Configuration =
        createConfiguration(Configuration(), forceLandscape, false)

    @JvmStatic
    fun createConfiguration(forceLandscape: Boolean, fullPortraitSource: Boolean): Configuration =
        createConfiguration(Configuration(), forceLandscape, fullPortraitSource)

    @JvmStatic
    fun createConfiguration(
        baseConfig: Configuration,
        forceLandscape: Boolean,
        fullPortraitSource: Boolean
    ): Configuration {
        // Works on a copy, so the caller's base configuration is left unchanged. The density comes
        // from the base when it is positive, so at 480 dpi a portrait 864x1920 profile gives
        // 288x640 dp and a smallestScreenWidthDp of 288.
        val config = Configuration(baseConfig)
        val densityDpi = densityDpiOf(config)
        val widthDp = widthDp(forceLandscape, fullPortraitSource, densityDpi)
        val heightDp = heightDp(forceLandscape, fullPortraitSource, densityDpi)
        config.screenWidthDp = widthDp
        config.screenHeightDp = heightDp
        config.smallestScreenWidthDp = min(widthDp, heightDp)
        config.orientation = if (forceLandscape) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }
        return config
    }

    @JvmStatic
    fun currentDensityDpi(): Int {
        try {
            val context = BlackBoxCore.getContext()
            if (context?.resources != null) {
                val density = context.resources.displayMetrics.densityDpi
                if (density > 0) return density
            }
        } catch (_: Throwable) {
        }
        val density = Resources.getSystem().displayMetrics.densityDpi
        return if (density > 0) density else DisplayMetrics.DENSITY_DEFAULT
    }

    @JvmStatic
    fun densityDpiOf(configuration: Configuration?): Int {
        val density = configuration?.densityDpi ?: 0
        return if (density > 0) density else currentDensityDpi()
    }

    private fun pxToDp(px: Int, densityDpi: Int): Int {
        // Rounds px * 160 / dpi, with dpi clamped to at least 1 so that a zero or negative density
        // cannot divide by zero; 1920 px at 480 dpi is 640 dp.
        return (px * DisplayMetrics.DENSITY_DEFAULT.toFloat() / max(1, densityDpi)).roundToInt()
    }

    /**
     * Returns the mode's physical size, or 0x0 when the context, service, display or mode is
     * missing or the lookup throws; callers treat 0x0 as unknown.
     */
    private fun displaySize(displayId: Int): Point {
        return try {
            val context = BlackBoxCore.getContext()
            val display = (context?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?)
                ?.getDisplay(displayId)
            display?.mode?.let { mode ->
                Point(mode.physicalWidth, mode.physicalHeight)
            } ?: Point(0, 0)
        } catch (throwable: Throwable) {
            ArctrlSandboxMirrorProjection.logWarning(
                "Cannot read sandbox display #$displayId mode: ${throwable.message}"
            )
            Point(0, 0)
        }
    }

    /**
     * Floors to an even integer of at least 16: 864.7 and 865.2 both become 864, and anything
     * below 16 becomes 16.
     */
    private fun evenFloor(value: Double): Int {
        val result = max(16, floor(value).toInt())
        return if ((result and 1) == 0) result else result - 1
    }
}
