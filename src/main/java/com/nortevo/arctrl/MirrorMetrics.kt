/*
 * Builds DisplayMetrics for screen capture and detects side-by-side stereo output displays. Sizes
 * come from DisplayManager real metrics, or from the context's resource metrics when those are
 * missing or non-positive. Capture metrics are first turned to landscape, with the long side as
 * width and a positive density. Flat mode then swaps width and height for quarter-turn output
 * rotations, while stereo mode keeps the landscape size and prefers the target display's density.
 * sameMetrics compares only width, height and densityDpi.
 */
package com.nortevo.arctrl

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display

object MirrorMetrics {
    const val STEREO_SBS_WIDTH = 3_840
    const val STEREO_SBS_HEIGHT = 1_080
    const val STEREO_EYE_WIDTH = 1_920
    const val STEREO_EYE_HEIGHT = 1_080

    fun defaultDisplayMetrics(context: Context): DisplayMetrics =
        displayMetrics(context, Display.DEFAULT_DISPLAY)

    fun fixedLandscapeCaptureMetrics(context: Context): DisplayMetrics =
        landscapeMetrics(defaultDisplayMetrics(context))

    /**
     * If getDisplay returns null, getRealMetrics is skipped and the zero size triggers the
     * fallback. The same fallback applies when the display reports a zero or negative dimension.
     */
    fun displayMetrics(context: Context, displayId: Int): DisplayMetrics {
        val metrics = DisplayMetrics()
        val display = context
            .getSystemService(DisplayManager::class.java)
            .getDisplay(displayId)
        display?.getRealMetrics(metrics)
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            metrics.setTo(context.resources.displayMetrics)
        }
        return metrics
    }

    fun desiredCaptureMetrics(
        context: Context,
        targetDisplayId: Int,
        stereoEnabled: Boolean,
        outputRotation: Int = 0,
    ): DisplayMetrics {
        val defaultMetrics = defaultDisplayMetrics(context)
        val targetMetrics = displayMetrics(context, targetDisplayId)
        // In flat mode the size and density come only from the default display. The target
        // display's metrics do not affect the result.
        if (!stereoEnabled) {
            // Quarter-turn output rotations swap the landscape capture dimensions.
            val metrics = landscapeMetrics(defaultMetrics)
            // Example: a 1080x2400 default display becomes 2400x1080. With rotation 90 or 270 it
            // goes back to 1080x2400, and 0 or 180 keep it. A rotation of -90 also swaps, because
            // -90 % 180 is -90.
            if (outputRotation % 180 != 0) {
                val width = metrics.widthPixels
                metrics.widthPixels = metrics.heightPixels
                metrics.heightPixels = width
            }
            return metrics
        }

        // Stereo capture uses the default display's landscape size, not the STEREO_EYE constants.
        return stereoEyeMetrics(defaultMetrics, targetMetrics)
    }

    /**
     * setTo copies every field from the source first, so only size and density are overridden. A
     * 0x0 source comes out as 1x1.
     */
    private fun landscapeMetrics(source: DisplayMetrics): DisplayMetrics =
        DisplayMetrics().also { metrics ->
            metrics.setTo(source)
            metrics.widthPixels = maxOf(source.widthPixels, source.heightPixels).coerceAtLeast(1)
            metrics.heightPixels = minOf(source.widthPixels, source.heightPixels).coerceAtLeast(1)
            // Uses the default density when the source reports no positive density.
            metrics.densityDpi = source.densityDpi.takeIf { it > 0 } ?: DisplayMetrics.DENSITY_DEFAULT
        }

    private fun stereoEyeMetrics(
        source: DisplayMetrics,
        target: DisplayMetrics,
    ): DisplayMetrics {
        // Capture source content in landscape, preferring the target display's density.
        val density = target.densityDpi.takeIf { it > 0 }
            ?: source.densityDpi.takeIf { it > 0 }
            ?: DisplayMetrics.DENSITY_DEFAULT
        // Same landscape size as landscapeMetrics. Example: a target at 0 dpi and a source at 420
        // dpi give 420.
        return DisplayMetrics().also { metrics ->
            metrics.setTo(source)
            metrics.widthPixels = maxOf(source.widthPixels, source.heightPixels).coerceAtLeast(1)
            metrics.heightPixels = minOf(source.widthPixels, source.heightPixels).coerceAtLeast(1)
            metrics.densityDpi = density
        }
    }

    /**
     * An unknown display id returns false. The mode's physical size is checked first, and the real
     * metrics are a second chance when the two disagree.
     */
    fun isStereoSbsDisplay(context: Context, displayId: Int): Boolean {
        val display = context
            .getSystemService(DisplayManager::class.java)
            .getDisplay(displayId)
            ?: return false
        val mode = display.mode
        if (isStereoSbsOutputSize(mode.physicalWidth, mode.physicalHeight)) {
            return true
        }
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        return isStereoSbsOutputSize(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * A null left never matches. Metrics that differ only in other fields, such as xdpi or density
     * scale, count as the same.
     */
    fun sameMetrics(left: DisplayMetrics?, right: DisplayMetrics): Boolean =
        left != null &&
            left.widthPixels == right.widthPixels &&
            left.heightPixels == right.heightPixels &&
            left.densityDpi == right.densityDpi

    /**
     * Only an exact landscape width of 3840 with height 1080 or 1200 matches. A portrait 1080x3840
     * is rejected.
     */
    fun isStereoSbsOutputSize(width: Int, height: Int): Boolean =
        width == STEREO_SBS_WIDTH && (height == STEREO_SBS_HEIGHT || height == 1_200)
}
