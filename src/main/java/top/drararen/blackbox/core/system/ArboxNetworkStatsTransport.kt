/*
 * Intercepts one netstats Binder call, the second transaction code, which the failure message
 * names openSessionForUsageStats. It rewrites the package-name argument from the virtual package
 * to the host package, forwards the rebuilt request to the real netstats service and copies that
 * service's reply back unchanged. Any other code returns false so the caller can handle it. Each
 * intercepted call bumps the shared counter once. Any error raised while parsing or forwarding
 * becomes an IllegalStateException in the reply, and the call is still reported as handled.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager

/** Preserves a host-UID usage-stats session when the caller runs in a clone app. */
internal class ArboxNetworkStatsTransport(
    context: Context,
    private val virtualPackageName: String,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val hostPackageName = context.packageName
    private val realService = ServiceManager.getService("netstats")

    /**
     * Only an exact match of the virtual package becomes the host package; null and other names
     * pass through unchanged.
     */
    private fun mapPackage(packageName: String?): String? {
        return if (virtualPackageName == packageName) hostPackageName else packageName
    }

    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        if (code != IBinder.FIRST_CALL_TRANSACTION + 1) return false
        transactionCounter.increment()
        try {
            // Rewinds the parcel so the interface token is read from the start, even if an earlier
            // reader has moved the position.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val transport = data.readInt()
            val packageName = data.readString()
            // Fails the call when bytes remain after the int and the string, because the rebuilt
            // request would silently drop them.
            ArboxParcelCompat.enforceNoDataAvail(data)

            val input = Parcel.obtain()
            val output = Parcel.obtain()
            try {
                input.writeInterfaceToken(descriptor)
                input.writeInt(transport)
                input.writeString(mapPackage(packageName))
                if (!ArboxBinderForwarder.transact(
                        realService,
                        descriptor,
                        IBinder.FIRST_CALL_TRANSACTION + 1,
                        input,
                        output,
                        flags,
                    )
                ) {
                    throw IllegalStateException("real netstats rejected openSessionForUsageStats")
                }
                // Copies the whole reply, exception header included, so the caller sees exactly
                // what the real service answered.
                reply.appendFrom(output, 0, output.dataSize())
            } finally {
                output.recycle()
                input.recycle()
            }
        } catch (throwable: Throwable) {
            reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
        }
        return true
    }
}
