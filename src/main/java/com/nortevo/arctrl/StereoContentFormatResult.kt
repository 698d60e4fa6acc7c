/*
 * Outcome of a format switch: success flag, user message and resulting state.
 */
package com.nortevo.arctrl

internal data class StereoContentFormatResult(
    val success: Boolean,
    val message: String,
    val state: StereoContentFormatState,
)
