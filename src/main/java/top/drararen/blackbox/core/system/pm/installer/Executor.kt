/*
 * Declares the step contract for package installer work, where each step acts on one package's
 * settings for a single user.
 */
package top.drararen.blackbox.core.system.pm.installer

import top.drararen.blackbox.core.system.pm.BPackageSettings

interface Executor {
    companion object {
        const val TAG = "InstallExecutor"
    }

    /**
     * Implementations return 0 once they have run.
     */
    fun exec(ps: BPackageSettings, userId: Int): Int
}
