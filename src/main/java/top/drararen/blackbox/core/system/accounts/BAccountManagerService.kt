package top.drararen.blackbox.core.system.accounts

import top.drararen.blackbox.core.system.ISystemService

class BAccountManagerService private constructor() : ISystemService {
    override fun systemReady() {}

    companion object {
        private val sService = BAccountManagerService()

        @JvmStatic
        fun get(): BAccountManagerService = sService
    }
}
