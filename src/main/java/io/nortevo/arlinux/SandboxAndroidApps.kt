/*
 * Lists and removes apps installed in the BlackBox sandbox for user 0, always excluding the host
 * app itself. Both functions start the sandbox core on the application context before fetching its
 * package manager service, and throw if that service is null. Listed apps carry a 64x64 icon and
 * are sorted by label, ignoring case.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.BlackBoxHost

internal object SandboxAndroidApps {
    data class App(
        val packageName: String,
        val label: String,
        val icon: Bitmap
    )

    fun load(context: Context): List<App> {
        val applicationContext = context.applicationContext
        BlackBoxHost.startCore(applicationContext)
        val packageManager = requireNotNull(BlackBoxCore.getBPackageManager().service)
        return packageManager.getPrivateApkApplications(0)
            .filter { info -> info.packageName != context.packageName }
            .map { appInfo ->
                val size = 64
                val iconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val drawable = appInfo.loadIcon(context.packageManager).mutate()
                drawable.setBounds(0, 0, size, size)
                // Drawing through a Canvas that wraps the bitmap rasterizes the icon, scaled to
                // the bounds set above, into a standalone ARGB bitmap.
                drawable.draw(Canvas(iconBitmap))

                App(
                    packageName = appInfo.packageName,
                    label = appInfo.loadLabel(context.packageManager).toString(),
                    icon = iconBitmap
                )
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, App::label))
    }

    fun uninstall(context: Context, packageName: String) {
        require(packageName != context.packageName)
        val applicationContext = context.applicationContext
        BlackBoxHost.startCore(applicationContext)
        val packageManager = requireNotNull(BlackBoxCore.getBPackageManager().service)
        val userId = 0
        val owned = packageManager.getPrivateApkApplications(userId)
            .any { appInfo -> appInfo.packageName == packageName }
        // Throws IllegalStateException before uninstalling if the sandbox does not list this
        // package for user 0.
        check(owned) { "Package no longer owns a private sandbox APK: $packageName" }

        packageManager.uninstallPackageAsUser(packageName, userId)
        // Confirms the removal afterwards and throws if the package still reports as installed.
        check(!packageManager.isInstalled(packageName, userId)) {
            "Sandbox package is still installed: $packageName"
        }
    }
}
