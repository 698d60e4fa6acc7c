package top.drararen.blackbox.core.system.am

import android.content.BroadcastReceiver
import android.os.IBinder
import top.drararen.blackbox.entity.am.PendingResultData

/** The host receiver's pending broadcast results, held until the guest receivers are done. */
class BroadcastManager {
    private val pending = HashMap<IBinder, BroadcastReceiver.PendingResult>()

    fun trackBroadcast(data: PendingResultData, result: BroadcastReceiver.PendingResult) {
        synchronized(pending) { pending[data.mToken] = result }
    }

    /** Finishes the host's pending result with what the guest set; false when it was not tracked. */
    fun finishBroadcast(data: PendingResultData): Boolean {
        val result = synchronized(pending) { pending.remove(data.mToken) } ?: return false
        if (data.mOrderedHint) result.setResult(data.mResultCode, data.mResultData, data.mResultExtras)
        result.finish()
        return true
    }

    companion object {
        @JvmStatic
        fun get(): BroadcastManager? = BActivityManagerService.get().broadcastManager
    }
}
