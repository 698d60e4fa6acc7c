/*
 * Persists one boolean, whether to force the system GPU driver, in a private SharedPreferences
 * file, and holds the name of a related environment variable.
 */
package io.nortevo.arlinux

import android.content.Context

object GraphicsSettings {
    const val FORCE_SYSTEM_DRIVER_ENV = "ARLINUX_FORCE_SYSTEM_GPU_DRIVER"

    private const val PREFERENCES = "graphics_settings"
    private const val FORCE_SYSTEM_DRIVER = "force_system_driver"

    /**
     * Reads false until something is stored.
     */
    fun forceSystemDriver(context: Context): Boolean = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean(FORCE_SYSTEM_DRIVER, false)

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * later forceSystemDriver call already sees the new value.
     */
    fun setForceSystemDriver(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(FORCE_SYSTEM_DRIVER, enabled)
            .apply()
    }
}
