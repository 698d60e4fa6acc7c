package top.drararen.blackbox.core.system.pm

import android.content.pm.ApplicationInfo

/** The package service as other parts of the app reach it through BPackageManager. */
interface IBPackageManagerService {
    fun getPrivateApkApplications(userId: Int): List<ApplicationInfo>

    fun uninstallPackageAsUser(packageName: String, userId: Int)

    fun isInstalled(packageName: String, userId: Int): Boolean
}
