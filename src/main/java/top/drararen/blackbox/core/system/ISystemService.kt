package top.drararen.blackbox.core.system

/** A service that BlackBoxSystem starts; systemReady runs once all services are registered. */
interface ISystemService {
    fun systemReady()
}
