/*
 * Receives broadcasts aimed at the proxy and passes them to BActivityManagerService for delivery
 * inside the virtual environment, keeping the system broadcast open until that work ends. The
 * proxy record is unpacked from the intent, and the PendingResult from goAsync is wrapped and
 * registered with the BroadcastManager. Scheduling then runs on a cached thread pool off the main
 * thread. If scheduling fails, the tracked broadcast is finished so it is not left pending.
 */
package top.drararen.blackbox.proxy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import java.util.Objects
import java.util.concurrent.Executors
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.core.system.am.BroadcastManager
import top.drararen.blackbox.entity.am.PendingResultData
import top.drararen.blackbox.proxy.record.ProxyBroadcastRecord
import top.drararen.blackbox.utils.Slog

class ProxyBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This must be set before ProxyBroadcastRecord.create reads the extras, so that they
        // unparcel with this app's classes.
        intent.setExtrasClassLoader(context.classLoader)

        val proxyBroadcastRecord = ProxyBroadcastRecord.create(intent)
        if (proxyBroadcastRecord.mIntent == null)
            return
        val asyncResult = goAsync()
        val pendingResultData = try {
            PendingResultData(Objects.requireNonNull(asyncResult))
        } catch (t: Throwable) {
            Slog.w(TAG, "Unable to capture PendingResult", t)
            // goAsync has already taken the result, so it has to be finished here before
            // returning.
            asyncResult.finish()
            return
        }
        val broadcastManager = BroadcastManager.get()
            ?: BActivityManagerService.get().broadcastManager
        broadcastManager.trackBroadcast(pendingResultData, asyncResult)
        sExecutor.execute {
            try {
                BActivityManagerService.get().scheduleBroadcastReceiver(
                    proxyBroadcastRecord.mIntent, pendingResultData, proxyBroadcastRecord.mUserId
                )
            } catch (_: RemoteException) {
                broadcastManager.finishBroadcast(pendingResultData)
            } catch (t: Throwable) {
                Slog.w(TAG, "Unable to schedule broadcast receiver", t)
                broadcastManager.finishBroadcast(pendingResultData)
            }
        }
    }

    companion object {
        const val TAG = "ProxyBroadcastReceiver"
        private val sExecutor = Executors.newCachedThreadPool()
    }
}
