package top.drararen.blackbox.core.system.pm.installer

import top.drararen.blackbox.core.system.pm.BPackageSettings

interface Executor {
    companion object {
        const val TAG = "InstallExecutor"
    }

    /**
     * The one implementation shown returns 0 once it has run.
     */
    fun exec(ps: BPackageSettings, userId: Int): Int
}
