/*
 * Holds the depth model's 672x384 size, 30 fps cap, log label and element counts.
 */
package com.nortevo.arctrl

object ZipDepthConfig {
    const val MODEL_WIDTH = 672
    const val MODEL_HEIGHT = 384
    const val MAX_FPS = 30
    const val LOG_NAME = "zipdepth-${MODEL_WIDTH}x${MODEL_HEIGHT}"
    /**
     * Three values per pixel: 3 × 672 × 384 = 774,144. The output count has one per pixel, 672 ×
     * 384 = 258,048.
     */
    const val INPUT_ELEMENTS = 3 * MODEL_WIDTH * MODEL_HEIGHT
    const val OUTPUT_ELEMENTS = MODEL_WIDTH * MODEL_HEIGHT
}
