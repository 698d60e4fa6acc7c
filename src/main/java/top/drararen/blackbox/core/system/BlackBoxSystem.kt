/*
 * Starts the engine's system services once per process. The first startup call loads the
 * environment, registers eight services in a fixed order and then calls systemReady on each in
 * that order, so every service exists before any of them is told it is ready. getSystem lazily
 * creates one shared instance.
 */
package top.drararen.blackbox.core.system

import java.util.concurrent.atomic.AtomicBoolean

import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.core.system.accounts.BAccountManagerService
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.core.system.am.BJobManagerService
import top.drararen.blackbox.core.system.location.BLocationManagerService
import top.drararen.blackbox.core.system.os.BStorageManagerService
import top.drararen.blackbox.core.system.pm.BPackageInstallerService
import top.drararen.blackbox.core.system.pm.BPackageManagerService

class BlackBoxSystem {
    private val mServices: MutableList<ISystemService> = mutableListOf()

    fun startup() {
        // getAndSet lets only the first caller run; a concurrent second caller returns at once,
        // possibly before the services are ready.
        if (!isStartup.getAndSet(true)) {
            // Loaded before any service is fetched, so each service's get() sees the environment.
            BEnvironment.load()
            mServices.add(BPackageManagerService.get())
            mServices.add(BActivityManagerService.get())
            mServices.add(BJobManagerService.get())
            mServices.add(BStorageManagerService.get())
            mServices.add(BPackageInstallerService.get())
            mServices.add(BProcessManagerService.get())
            mServices.add(BAccountManagerService.get())
            mServices.add(BLocationManagerService.get())

            // Runs only after all services have been registered.
            for (service in mServices) {
                service.systemReady()
            }
        }
    }

    companion object {
        @JvmStatic
        @Volatile
        private var sBlackBoxSystem: BlackBoxSystem? = null
        @JvmStatic
        fun getSystem(): BlackBoxSystem {
            // The volatile read skips the lock once the instance exists; the second check inside
            // the lock stops two threads from each creating one.
            return sBlackBoxSystem ?: synchronized(BlackBoxSystem::class.java) {
                sBlackBoxSystem ?: BlackBoxSystem().also { sBlackBoxSystem = it }
            }
        }

        /**
         * Kept in the companion, so even a second BlackBoxSystem instance will not start the
         * services again.
         */
        private val isStartup = AtomicBoolean(false)
    }
}
