/*
 * Serves JSON shell requests chosen by their "operation" field: opening or raising one about
 * window, replaying the guide through the supplied callback, or reporting battery state. The about
 * window lives in one field that is cleared by the window's own close callback or by close(), so a
 * repeated "about" request activates the existing window instead of building another.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import org.json.JSONObject

class DesktopShellActions(
  private val activity: Activity,
  private val socket: String,
  private val replayGuide: () -> Unit
) : AutoCloseable {
  private var about: AndroidViewWindow? = null

  fun window() = about

  fun request(value: JSONObject): JSONObject {
    when (value.getString("operation")) {
      "about" ->
        if (about == null) {
          // The `{ about = null }` callback clears the field when the window goes away, so a later
          // request builds a fresh one.
          about =
            AndroidViewWindow(
              activity,
              socket,
              activity.getString(R.string.desktop_about),
              PROFILE,
              { context -> AboutContent(context, activity, ::close) },
              { about = null },
              initialWidth = ABOUT_WIDTH,
              initialHeight = ABOUT_HEIGHT
            )
        } else {
          about?.activate()
        }
      "guide" -> replayGuide()
      "battery" -> {
        // Registering a null receiver returns the sticky battery broadcast without subscribing to
        // it.
        val status =
          checkNotNull(activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        check(level >= 0 && scale > 0) { "Battery status unavailable" }
        val charging = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Percentage is clamped to 0..100; for example, level 45 of scale 50 gives 90.
        return JSONObject()
          .put("percentage", (100 * level / scale).coerceIn(0, 100))
          .put("charging", charging)
          .put(
            "status",
            activity.getString(
              if (charging) R.string.desktop_battery_charging
              else R.string.desktop_battery_discharging
            )
          )
      }
      else -> throw IllegalArgumentException("Unknown desktop shell operation")
    }
    // The about and guide operations answer with {"ok": true}.
    return JSONObject().put("ok", true)
  }

  override fun close() {
    about?.close()
    about = null
  }

  private companion object {
    const val PROFILE = "org.arlinux.About"
    const val ABOUT_WIDTH = 520
    const val ABOUT_HEIGHT = 420
  }

}
