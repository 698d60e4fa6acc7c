package top.drararen.blackbox.core.system.am

import top.drararen.blackbox.core.system.ISystemService

class BJobManagerService private constructor() : ISystemService {
    override fun systemReady() {}

    companion object {
        private val sService = BJobManagerService()

        @JvmStatic
        fun get(): BJobManagerService = sService
    }
}
