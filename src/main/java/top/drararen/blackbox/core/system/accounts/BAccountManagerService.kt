package top.drararen.blackbox.core.system.accounts

import android.accounts.AccountManager
import android.content.Intent
import top.drararen.blackbox.core.system.ISystemService
import top.drararen.blackbox.core.system.ProcessRecord
import top.drararen.blackbox.core.system.pm.BPackageManagerService

class BAccountManagerService private constructor() : ISystemService {
    override fun systemReady() {}

    /** True when the caller's package provides an account authenticator service. */
    fun isCallingAuthenticator(caller: ProcessRecord): Boolean =
        BPackageManagerService.get().resolveService(
            Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(caller.packageName),
            0,
            null,
            caller.userId,
        ) != null

    companion object {
        private val sService = BAccountManagerService()

        @JvmStatic
        fun get(): BAccountManagerService = sService
    }
}
