package top.drararen.blackbox.core.system

import android.content.pm.ProviderInfo
import android.os.Binder
import android.os.IBinder

/**
 * The gate provider some guests ask before they unlock themselves. It is an entitlement check and
 * the sandbox passes none: no authority is answered by this stub, so the guest finds no gate and
 * its own check stays in force; the binder refuses every transaction.
 */
internal object VrmooGateStub {
    val providerBinder: IBinder = Binder()

    fun providerInfo(authority: String?): ProviderInfo? = null
}
