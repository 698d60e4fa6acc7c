/*
 * Stores the stereo disparity in shared preferences as tenths of a percent, clamped to 5–20 on
 * both read and write, so an out-of-range stored value still reads back in range.
 */
package com.nortevo.arctrl

import android.content.Context

object StereoDisparitySettings {
    const val MIN_TENTHS_PERCENT = 5
    const val DEFAULT_TENTHS_PERCENT = 15
    const val MAX_TENTHS_PERCENT = 20

    fun tenthsPercent(context: Context): Int {
        return context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_DISPARITY_TENTHS_PERCENT, DEFAULT_TENTHS_PERCENT)
            .coerceIn(MIN_TENTHS_PERCENT, MAX_TENTHS_PERCENT)
    }

    fun maxDisparity(context: Context): Float {
        // Converts to a fraction, for example 15 tenths of a percent gives 0.015; the range is
        // 0.005 to 0.02.
        return tenthsPercent(context) / 1000f
    }

    fun saveTenthsPercent(
        context: Context,
        tenthsPercent: Int,
    ) {
        // `apply` writes asynchronously, and the value is clamped, so saving 30 stores 20.
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_DISPARITY_TENTHS_PERCENT, tenthsPercent.coerceIn(MIN_TENTHS_PERCENT, MAX_TENTHS_PERCENT))
            .apply()
    }

    private const val PREFERENCES_NAME = "main_home"
    private const val KEY_DISPARITY_TENTHS_PERCENT = "stereo_3d_disparity_tenths_percent"
}
