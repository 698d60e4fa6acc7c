/*
 * Turns intents delivered to this proxy service into service starts inside the virtual
 * environment. onStartCommand copies each intent and queues it on a dedicated HandlerThread, so
 * onCreate must have started the worker before any command arrives. dispatchService then unpacks
 * the ProxyPendingRecord and asks BActivityManagerService to start the target for its user. Each
 * dispatch ends with stopSelf for its own startId, whether it succeeded, had no target or threw.
 */
package top.drararen.blackbox.proxy

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.proxy.record.ProxyPendingRecord

class ProxyPendingService : Service() {
    private val worker = HandlerThread("BlackBoxPendingService")
    private lateinit var dispatch: Handler

    override fun onCreate() {
        super.onCreate()
        worker.start()
        dispatch = Handler(worker.looper)
    }

    override fun onDestroy() {
        worker.quitSafely()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A copy is posted so that the worker thread does not share the caller's Intent object.
        val dispatchedIntent = intent?.let { Intent(it) }
        dispatch.post { dispatchService(dispatchedIntent, startId) }
        return START_NOT_STICKY
    }

    private fun dispatchService(intent: Intent?, startId: Int) {
        try {
            if (intent != null) {
                intent.setExtrasClassLoader(classLoader)
                val pendingRecord = ProxyPendingRecord.create(intent)
                if (pendingRecord.mTarget != null) {
                    BActivityManagerService.get().startService(
                        pendingRecord.mTarget,
                        null,
                        intent.getBooleanExtra(EXTRA_REQUIRE_FOREGROUND, false),
                        pendingRecord.mUserId
                    )
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Unable to dispatch pending service", t)
        } finally {
            // stopSelf(startId) stops the service only if no newer start has arrived, so commands
            // that are still queued will run.
            stopSelf(startId)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        const val TAG = "ProxyPendingService"
        const val EXTRA_REQUIRE_FOREGROUND = "_B_|_P_foreground_"
    }
}
