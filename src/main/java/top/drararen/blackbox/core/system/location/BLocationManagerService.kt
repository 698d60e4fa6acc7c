package top.drararen.blackbox.core.system.location

import top.drararen.blackbox.core.system.ISystemService

class BLocationManagerService private constructor() : ISystemService {
    override fun systemReady() {}

    companion object {
        private val sService = BLocationManagerService()

        @JvmStatic
        fun get(): BLocationManagerService = sService
    }
}
