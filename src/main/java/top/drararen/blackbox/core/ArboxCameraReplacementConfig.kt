package top.drararen.blackbox.core

import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether guests get the replacement (AR glasses) camera instead of the device's: set by the host
 * manifest's xrdroid.camera_replacement meta-data.
 */
object ArboxCameraReplacementConfig {
    const val META_DATA = "xrdroid.camera_replacement"

    @JvmStatic
    fun isEnabled(context: Context): Boolean = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getBoolean(META_DATA) == true
    }.getOrDefault(false)
}
