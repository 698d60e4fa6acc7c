/*
 * Computes crop fractions for showing a captured screen on another canvas, and maps input points
 * from the shown area back to the captured content. resolveTargetCanvas and
 * resolveCapturedContentWindow derive centred crops from aspect ratios. resolveInputViewport
 * combines a render window with the captured-content crop into a four-value viewport, which
 * mapInputPoint then uses to translate a normalized point.
 */
package com.nortevo.arctrl

import kotlin.math.abs
import kotlin.math.min

object MirrorCropPolicy {
    private const val LANDSCAPE_ASPECT: Float = 16.0f / 9.0f

    fun resolveTargetCanvas(
        requested: Boolean,
        sourceLandscape: Boolean,
        sourceAspectRatio: Float,
        targetAspectRatio: Float,
        contentAspectRatio: Float = LANDSCAPE_ASPECT,
    ): MirrorSourceCrop {
        val fallbackCrop = if (requested) MirrorSourceCrop.FILL else MirrorSourceCrop.CONTAIN
        if (
            !requested ||
            !sourceLandscape ||
            !sourceAspectRatio.isValidPositiveAspect() ||
            !targetAspectRatio.isValidPositiveAspect() ||
            !contentAspectRatio.isValidPositiveAspect()
        ) {
            // Portrait sources always get CONTAIN; a landscape source gets FILL only when a crop
            // was requested but some aspect was zero, negative or not finite.
            return if (sourceLandscape) fallbackCrop else MirrorSourceCrop.CONTAIN
        }
        // Crop the source to the target aspect first.
        val widthFraction: Float
        val heightFraction: Float
        if (sourceAspectRatio > targetAspectRatio) {
            widthFraction = 1.0f
            heightFraction = targetAspectRatio / sourceAspectRatio
        } else {
            widthFraction = sourceAspectRatio / targetAspectRatio
            heightFraction = 1.0f
        }
        // Then narrow it further to the content aspect.
        val contentOnlyWidthFraction: Float
        val contentOnlyHeightFraction: Float
        // With a source of 2.0 and a target and content of 16/9, the first step gives 1 by 0.889
        // and this step gives 0.889 by 1, so the result is 0.889 by 0.889.
        if (sourceAspectRatio > contentAspectRatio) {
            contentOnlyWidthFraction = contentAspectRatio / sourceAspectRatio
            contentOnlyHeightFraction = 1.0f
        } else {
            contentOnlyWidthFraction = 1.0f
            contentOnlyHeightFraction = sourceAspectRatio / contentAspectRatio
        }
        return MirrorSourceCrop.center(
            widthFraction * contentOnlyWidthFraction,
            heightFraction * contentOnlyHeightFraction,
        )
    }

    fun resolveInputViewport(
        sourceAspect: Float,
        captureAspect: Float,
        outputAspect: Float,
        renderWindow: MirrorSourceCrop,
    ): FloatArray {
        // Aspect of the part of the capture that the render window keeps. The result holds the
        // content width and height fractions of the output, then the render-window to content-crop
        // ratios, which mapInputPoint reads by index.
        val renderedAspectRatio = renderWindow.scaleX * captureAspect / renderWindow.scaleY
        val contentCrop = resolveCapturedContentWindow(sourceAspect, captureAspect)
        val contentWidthFraction = min(1.0f, renderedAspectRatio / outputAspect) *
            min(1.0f, contentCrop.scaleX / renderWindow.scaleX)
        val contentHeightFraction = min(1.0f, outputAspect / renderedAspectRatio) *
            min(1.0f, contentCrop.scaleY / renderWindow.scaleY)
        val widthRatio = min(
            1.0f,
            renderWindow.scaleX / contentCrop.scaleX,
        )
        val heightRatio = min(
            1.0f,
            renderWindow.scaleY / contentCrop.scaleY,
        )
        return floatArrayOf(contentWidthFraction, contentHeightFraction, widthRatio, heightRatio)
    }

    fun mapInputPoint(
        viewport: FloatArray,
        x: Float,
        y: Float,
        clamp: Boolean = true,
    ): Pair<Float, Float>? {
        // Recentres on 0.5 and divides by the content fraction. With viewport [0.8, 1, 1, 1], x
        // 0.9 gives 0.5 and maps to 1.0, while x 0.95 gives 0.5625, which returns null without
        // clamping and 1.0 with it.
        val contentX = (x - 0.5f) / viewport[0]
        val contentY = (y - 0.5f) / viewport[1]
        if (!clamp && (contentX !in -0.5f..0.5f || contentY !in -0.5f..0.5f)) {
            return null
        }
        return Pair(
            contentX.coerceIn(-0.5f, 0.5f) * viewport[2] + 0.5f,
            contentY.coerceIn(-0.5f, 0.5f) * viewport[3] + 0.5f,
        )
    }

    fun resolveCapturedContentWindow(
        sourceAspectRatio: Float,
        captureAspectRatio: Float,
    ): MirrorSourceCrop {
        if (!sourceAspectRatio.isValidPositiveAspect() || !captureAspectRatio.isValidPositiveAspect()) {
            return MirrorSourceCrop.CONTAIN
        }
        // Ratios within 0.0001 count as equal, so float rounding does not yield a crop a hair
        // under full size.
        if (abs(sourceAspectRatio - captureAspectRatio) < 0.0001f) {
            return MirrorSourceCrop.CONTAIN
        }
        // A wider source keeps its full width and trims height, so a source of 2.0 and a capture
        // of 1.5 give 1 by 0.75.
        return if (sourceAspectRatio > captureAspectRatio) {
            MirrorSourceCrop.center(1.0f, captureAspectRatio / sourceAspectRatio)
        } else {
            MirrorSourceCrop.center(sourceAspectRatio / captureAspectRatio, 1.0f)
        }
    }

    private fun Float.isValidPositiveAspect(): Boolean {
        return isFinite() && this > 0.0f
    }
}
