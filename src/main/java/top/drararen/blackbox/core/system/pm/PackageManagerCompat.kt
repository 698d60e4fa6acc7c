package top.drararen.blackbox.core.system.pm

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Resources

object PackageManagerCompat {
    /** True for code the sandbox keeps itself (its APK snapshots), false for code it only references. */
    @JvmStatic
    fun isHostBackingPath(path: String?): Boolean = SandboxApkFiles.owns(path)

    /** The package's resources, or null when they cannot be opened. */
    @JvmStatic
    fun getResources(context: Context, appInfo: ApplicationInfo): Resources? =
        runCatching { context.packageManager.getResourcesForApplication(appInfo) }.getOrNull()
}
