package top.drararen.blackbox.fake.delegate

import android.app.IServiceConnection
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder

/**
 * The connection the system sees when a guest's bind is forwarded to it: the system's callbacks
 * reach the guest's own connection, with the bound guest service named in place of the host's
 * components.
 */
class ServiceConnectionDelegate private constructor(
    private val base: IServiceConnection,
    private val intent: Intent?,
    private val packageName: String,
    private val hostPackageName: String,
) : IServiceConnection.Stub() {

    override fun connected(name: ComponentName?, service: IBinder?, dead: Boolean) {
        base.connected(guestName(name), service, dead)
    }

    /** A host component (the slot's proxy service) is reported as the guest's target, else under the guest package. */
    private fun guestName(name: ComponentName?): ComponentName? {
        if (name == null || name.packageName != hostPackageName) return name
        return intent?.component ?: ComponentName(packageName, name.className)
    }

    companion object {
        private val delegates = HashMap<IBinder, ServiceConnectionDelegate>()

        /** The delegate of a guest connection: one per connection binder, made at its first bind. */
        @JvmStatic
        fun createProxy(base: IServiceConnection, intent: Intent?, packageName: String, hostPackageName: String): IServiceConnection {
            val binder = base.asBinder()
            synchronized(delegates) { delegates[binder]?.let { return it } }
            // Forgotten when the guest's connection dies.
            binder.linkToDeath({ synchronized(delegates) { delegates.remove(binder) } }, 0)
            return ServiceConnectionDelegate(base, intent, packageName, hostPackageName)
                .also { synchronized(delegates) { delegates[binder] = it } }
        }

        /** The delegate made for the guest connection, null when it was never forwarded. */
        @JvmStatic
        fun getDelegate(connection: IBinder): IServiceConnection? = synchronized(delegates) { delegates[connection] }
    }
}
