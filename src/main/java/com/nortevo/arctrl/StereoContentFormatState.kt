/*
 * Snapshot of stereo screen mode, chosen format and whether depth conversion exists.
 */
package com.nortevo.arctrl

internal data class StereoContentFormatState(
    val screenStereo: Boolean,
    val selected: StereoContentFormat,
    val depthConversionAvailable: Boolean,
)
