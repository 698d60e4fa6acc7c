package top.drararen.blackbox.core.system.pm

import android.content.Intent
import top.drararen.blackbox.core.system.ISystemService

/** Installs into the sandbox go through the sandbox's own importer, never the system installer. */
class BPackageInstallerService private constructor() : ISystemService {
    override fun systemReady() {}

    companion object {
        private const val APK_TYPE = "application/vnd.android.package-archive"
        private val sService = BPackageInstallerService()

        @JvmStatic
        fun get(): BPackageInstallerService = sService

        /** Throws SecurityException for an intent that asks the system package installer to act. */
        @JvmStatic
        fun rejectSystemInstallerRequest(intent: Intent?) {
            if (intent == null) return
            @Suppress("DEPRECATION")
            val installerAction = intent.action == Intent.ACTION_INSTALL_PACKAGE ||
                intent.action == Intent.ACTION_UNINSTALL_PACKAGE ||
                intent.action == "android.content.pm.action.CONFIRM_INSTALL" ||
                (intent.action == Intent.ACTION_VIEW && intent.type == APK_TYPE)
            if (installerAction) {
                throw SecurityException("Sandbox apps cannot use the system package installer")
            }
        }
    }
}
