/*
 * Keeps a rotated flag in private shared preferences and uses it to orient a desktop size.
 */
package io.nortevo.arlinux

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point

object DesktopOrientation {
    private const val KEY = "screenRotated"

    fun rotated(context: Context): Boolean = preferences(context).getBoolean(KEY, false)
    fun save(context: Context, rotated: Boolean) = preferences(context).edit().putBoolean(KEY, rotated).apply()

    /**
     * Example: 1080x1920 gives 1920x1080, or 1080x1920 when rotated.
     */
    fun dimensions(context: Context, size: Point): Point {
        val long = maxOf(size.x, size.y)
        val short = minOf(size.x, size.y)
        return if (rotated(context)) Point(short, long) else Point(long, short)
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("arlinux_settings", Context.MODE_PRIVATE)
}
