package top.drararen.blackbox.core.system

import android.app.Activity
import android.content.Context
import android.content.IIntentReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.utils.Slog

/**
 * The receivers a guest registered at run time, with their filters, so a broadcast the system
 * would not deliver (e.g. a protected one the guest sent itself) reaches them directly.
 */
internal class ArboxRegisteredReceiverDispatcher(context: Context) {
    private val receivers = LinkedHashMap<IBinder, IntentFilter>()

    @Synchronized
    fun remember(receiver: IBinder?, filter: IntentFilter?) {
        if (receiver != null && filter != null) receivers[receiver] = filter
    }

    @Synchronized
    fun forget(receiver: IBinder?) {
        receivers.remove(receiver)
    }

    /** Delivers the broadcast to every remembered receiver whose filter takes it; returns how many got it. */
    fun dispatch(intent: Intent?, resolvedType: String?): Int {
        if (intent == null) return 0
        val targets = synchronized(this) {
            receivers.filter { (_, filter) ->
                filter.match(intent.action, resolvedType ?: intent.type, intent.scheme, intent.data, intent.categories, TAG) >= 0
            }.keys.toList()
        }
        var delivered = 0
        for (binder in targets) {
            try {
                IIntentReceiver.Stub.asInterface(binder)
                    .performReceive(Intent(intent), Activity.RESULT_OK, null, null, false, false, BlackBoxCore.getHostUserId())
                delivered++
            } catch (t: Exception) {
                Slog.w(TAG, "Registered receiver unreachable for ${intent.action}", t)
                forget(binder)
            }
        }
        return delivered
    }

    private companion object {
        const val TAG = "ArboxReceiverDispatcher"
    }
}
