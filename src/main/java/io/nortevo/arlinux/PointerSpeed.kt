/*
 * Stores the pointer speed as a percentage in private preferences, reading 100 when unset and
 * clamping stored values to 50–400.
 */
package io.nortevo.arlinux

import android.content.Context

object PointerSpeed {
  const val SETTING = "pointerSpeed"
  const val MIN = 50
  const val MAX = 400
  const val STEP = 10

  fun read(context: Context): Int =
    context.getSharedPreferences("pointer", Context.MODE_PRIVATE)
      .getInt(SETTING, 100).coerceIn(MIN, MAX)

  fun save(context: Context, percent: Int) {
    // Accepts only multiples of 10 within the range, so 150 is saved and 155 throws.
    require(percent in MIN..MAX && percent % STEP == 0) { "Invalid pointer speed" }
    context.getSharedPreferences("pointer", Context.MODE_PRIVATE)
      .edit().putInt(SETTING, percent).apply()
  }
}
