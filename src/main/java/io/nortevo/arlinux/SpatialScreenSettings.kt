/*
 * Holds the spatial desktop resolution, buffer mode and low-persistence flag, validated on
 * construction and kept in the spatial_screen preferences. load builds a copy of the defaults from
 * the stored values, and save writes them back while dropping the legacy singleBuffer key.
 */
package io.nortevo.arlinux

import android.content.Context
import com.nortevo.arctrl.SpatialBufferMode

internal data class SpatialScreenSettings(
    val width: Int = 5760,
    val height: Int = 2160,
    val bufferMode: SpatialBufferMode = SpatialBufferMode.DEFAULT,
    val lowPersistence: Boolean = false,
) {
    init {
        // The default 5760×2160 is 12,441,600 pixels. The pixel cap also rejects some pairs whose
        // sides are each in range, such as 8192×4320 at 35,389,440.
        require(width in 640..8192 && height in 480..4320 && width.toLong() * height <= 24_000_000) {
            "Invalid spatial desktop resolution"
        }
    }

    fun save(context: Context) {
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit()
            .putInt("width", width)
            .putInt("height", height)
            .putBoolean("lowPersistence", lowPersistence)
            .putString("bufferMode", bufferMode.name)
            .remove("singleBuffer")
            .apply()
    }

    companion object {
        private const val preferences = "spatial_screen"

        fun load(context: Context): SpatialScreenSettings {
            val stored = context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
            val defaults = SpatialScreenSettings()
            // Accept the pre-enum setting once, then replace it with bufferMode.
            val storedBufferMode = stored.getString("bufferMode", null)
            // This is null when the key was never stored, which keeps an absent legacy value apart
            // from a stored false.
            val legacySingleBuffer =
                stored.takeIf { "singleBuffer" in it }?.getBoolean("singleBuffer", false)
            // copy reruns init, so stored out-of-range dimensions make load throw
            // IllegalArgumentException.
            return defaults.copy(
                width = stored.getInt("width", defaults.width),
                height = stored.getInt("height", defaults.height),
                bufferMode = SpatialBufferMode.fromName(storedBufferMode, legacySingleBuffer),
                lowPersistence = stored.getBoolean("lowPersistence", false),
            )
        }
    }
}
