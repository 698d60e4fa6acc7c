/*
 * Maps stereo render modes to native integer codes and display labels. rendererNativeValue
 * defaults to nativeValue, but STEREO_COPY sends 1 like STEREO, without depth inference.
 */
package com.nortevo.arctrl

enum class MirrorStereoRenderMode(
    val nativeValue: Int,
    val label: String,
    val rendererNativeValue: Int = nativeValue,
    val usesDepthInference: Boolean = false,
) {
    FLAT(0, "平面"),
    STEREO(1, "立体", usesDepthInference = true),
    DEPTH_MAP(2, "深度图", usesDepthInference = true),
    STEREO_COPY(3, "左右眼复制", rendererNativeValue = 1),
    ;

    val usesStereoRenderer: Boolean
        get() = this != FLAT

    companion object {
        /**
         * Returns null for a code that matches no entry.
         */
        fun fromNativeValue(value: Int): MirrorStereoRenderMode? =
            entries.firstOrNull { it.nativeValue == value }
    }
}
