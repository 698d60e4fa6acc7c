/*
 * Deletes a sandboxed package's internal, device-protected and external data directories, but only
 * for user 0 and a dotted identifier name.
 */
package top.drararen.blackbox.core.system.pm.installer

import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.core.system.pm.BPackageSettings
import top.drararen.blackbox.utils.FileUtils

class RemoveAppDataExecutor {

    fun exec(bPackageSettings: BPackageSettings, userId: Int): Int {
        val name = bPackageSettings.pkg.packageName
        removeAppData(name, userId)
        // Invalid input throws from removeAppData instead of producing a nonzero result.
        return 0
    }

    companion object {
        @JvmStatic
        fun removeAppData(name: String, userId: Int) {
            // A name like "a..b" or "../x" fails the pattern and throws IllegalArgumentException
            // before any directory is deleted.
            require(userId == 0 && name.matches(Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*")))
            FileUtils.deleteDir(BEnvironment.getDataDir(name, userId))
            FileUtils.deleteDir(BEnvironment.getDeDataDir(name, userId))
            FileUtils.deleteDir(BEnvironment.getExternalDataDir(name, userId))
        }
    }
}
