/*
 * Picks the video size and frame rate to request for a given output size. Both sides are scaled
 * down together so the long side fits 1920 and the short side fits 1080. Each size is then tried
 * with even alignment and with 16-pixel alignment, at every allowed rate, until a decoder that
 * matches that rate is found.
 */
package com.nortevo.usbvideo

import kotlin.math.roundToInt

data class UsbVideoMode(val width: Int, val height: Int, val fps: Int) {
    companion object {
        // Keep the output at unit scale when it fits a 1920x1080 canvas;
        // otherwise downscale the whole frame so it fits.
        internal fun forOutput(outputWidth: Int, outputHeight: Int, maxFps: Int): UsbVideoMode {
            // For example, 3840x2160 gives min(1920/3840, 1080/2160) = 0.5 and so 1920x1080, and
            // portrait 2160x3840 gets the same 0.5 scale.
            val scale = minOf(
                1.0,
                minOf(1_920.0 / maxOf(outputWidth, outputHeight), 1_080.0 / minOf(outputWidth, outputHeight)),
            )
            // Rounds the scaled size and then truncates it to a multiple of alignment, with a
            // floor of 16; for example, 1001 at alignment 16 becomes 992.
            fun aligned(alignment: Int, size: Int): Int =
                (size * scale).roundToInt().let { it / alignment * alignment }.coerceAtLeast(16)

            val standard = UsbVideoMode(
                aligned(2, outputWidth),
                aligned(2, outputHeight),
                30,
            )
            val conservative = UsbVideoMode(
                aligned(16, outputWidth),
                aligned(16, outputHeight),
                30,
            )

            // distinct drops the second candidate when both alignments give the same size; if no
            // candidate at any rate up to maxFps has a matching decoder, the 16-aligned size at 30
            // fps is used.
            return sequenceOf(standard, conservative)
                .distinct()
                .flatMap { candidate ->
                    frameRates.asSequence()
                        .filter { it <= maxFps }
                        .map { candidate.copy(fps = it) }
                }
                .firstOrNull { codec(it, encoder = false, matchRate = true) != null }
                ?: conservative
        }
    }
}
