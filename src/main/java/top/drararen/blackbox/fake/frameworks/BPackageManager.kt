package top.drararen.blackbox.fake.frameworks

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.entity.pm.InstalledPackage

class BPackageManager : BlackManager<BPackageManagerService>() {
    override fun getServiceName(): String = "package_manager"

    fun importApk(apkPath: String, expectedPackage: String?): String = getService().importApk(apkPath, expectedPackage)

    fun getApplicationInfo(packageName: String, flags: Int, userId: Int): ApplicationInfo? =
        getService().getApplicationInfo(packageName, flags, userId)

    fun isInstalled(packageName: String, userId: Int): Boolean = getService().isInstalled(packageName, userId)

    fun getInstalledPackagesAsUser(userId: Int): List<InstalledPackage> = getService().getInstalledPackagesAsUser(userId)

    fun getLaunchIntentForPackage(packageName: String, userId: Int): Intent? =
        getService().getLaunchIntentForPackage(packageName, userId)

    fun resolveActivity(intent: Intent, flags: Int, resolvedType: String?, userId: Int): ResolveInfo? =
        getService().resolveActivity(intent, flags, resolvedType, userId)

    fun preparePackageForLaunch(packageName: String, userId: Int): Boolean =
        getService().preparePackageForLaunch(packageName, userId)

    fun grantRuntimePermission(packageName: String, permission: String, userId: Int): Boolean =
        getService().grantRuntimePermission(packageName, permission, userId)

    companion object {
        private val sPackageManager = BPackageManager()

        @JvmStatic
        fun get(): BPackageManager = sPackageManager
    }
}
