package top.drararen.blackbox.core.system.am

import top.drararen.blackbox.core.system.ISystemService

class BActivityManagerService private constructor() : ISystemService {
    override fun systemReady() {}

    companion object {
        private val sService = BActivityManagerService()

        @JvmStatic
        fun get(): BActivityManagerService = sService
    }
}
