/*
 * An installer step that removes one user's data for a package. It checks its arguments, then
 * deletes the data, DE data and external data directories that BEnvironment returns for that
 * package and user. exec ignores everything in the settings except the package name and returns 0.
 */
package top.drararen.blackbox.core.system.pm.installer

import kotlin.jvm.JvmStatic
import kotlin.text.Regex

import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.core.system.pm.BPackageSettings
import top.drararen.blackbox.utils.FileUtils

class RemoveUserExecutor : Executor {
    override fun exec(ps: BPackageSettings, userId: Int): Int {
        val pkg = ps.pkg
        removeUserData(pkg.packageName, userId)
        return 0
    }

    companion object {
        @JvmStatic
        fun removeUserData(packageName: String, userId: Int) {
            // require throws IllegalArgumentException for a negative user or a name outside
            // dot-separated runs of letters, digits and underscores, so "com.example" passes but
            // "", ".a" and "a/../b" fail.
            require(userId >= 0 && Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*").matches(packageName))
            FileUtils.deleteDir(BEnvironment.getDataDir(packageName, userId))
            FileUtils.deleteDir(BEnvironment.getDeDataDir(packageName, userId))
            FileUtils.deleteDir(BEnvironment.getExternalDataDir(packageName, userId))
        }
    }
}
