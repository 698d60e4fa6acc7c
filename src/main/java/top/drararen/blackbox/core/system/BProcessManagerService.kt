package top.drararen.blackbox.core.system



class BProcessManagerService private constructor() : ISystemService {
    override fun systemReady() {}

    companion object {
        private val sService = BProcessManagerService()

        @JvmStatic
        fun get(): BProcessManagerService = sService
    }
}
