/*
 * Runs under the shell uid 2000 and builds a binder that relays virtual-display transactions to
 * the real display service. Only create, resize, set surface, set state and release are relayed.
 * The allowed codes come from IDisplayManager's Stub constants by reflection, so names absent on a
 * platform are dropped, and creation fails if none remain. install hands the binder to the host
 * through a content-provider call and requires an "installed" confirmation.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.ServiceManager

import top.drararen.blackbox.proxy.ProxyManifest

/** Forwards a fixed set of display manager transactions from the shell identity to the host. */
internal object ArboxShellDisplayTransport {
    /**
     * INSTALL is the provider method name and BINDER is the extras key the binder is stored under.
     */
    const val INSTALL = "arbox.display.installShellTransport"
    const val BINDER = "transport"

    @Volatile internal var active: IBinder? = null

    fun create(hostUid: Int): IBinder {
        check(Process.myUid() == 2000) { "Display transport needs shell identity" }
        val service = checkNotNull(ServiceManager.getService(Context.DISPLAY_SERVICE))
        val stub = Class.forName("android.hardware.display.IDisplayManager\$Stub")
        val allowed = listOf(
            "createVirtualDisplay", "resizeVirtualDisplay", "setVirtualDisplaySurface",
            "setVirtualDisplayState", "releaseVirtualDisplay",
        )
            .mapNotNull { name ->
                runCatching { stub.getDeclaredField("TRANSACTION_$name").apply { isAccessible = true }.getInt(null) }.getOrNull()
            }
            .toSet()
        check(allowed.isNotEmpty()) { "Display transport has no supported transactions" }

        return object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Any caller other than hostUid makes the transaction throw.
                check(Binder.getCallingUid() == hostUid) { "Display transport belongs to its host" }
                // Codes outside the allowed set return false and are not relayed.
                if (code !in allowed) return false
                // With the caller's identity cleared, the display service sees this process's
                // shell identity. The identity is restored in finally even if transact throws.
                val identity = Binder.clearCallingIdentity()
                return try {
                    service.transact(code, data, reply, flags)
                } finally {
                    Binder.restoreCallingIdentity(identity)
                }
            }
        }
    }

    fun install(context: Context, transport: IBinder) {
        val uri = Uri.parse("content://${ProxyManifest.getBindProvider()}")
        val extras = Bundle().apply { putBinder(BINDER, transport) }
        val result = context.contentResolver.call(uri, INSTALL, null, extras)
        // A null result, or a bundle without "installed" set to true, throws.
        check(result?.getBoolean("installed") == true) { "Cannot install shell display transport" }
    }
}
