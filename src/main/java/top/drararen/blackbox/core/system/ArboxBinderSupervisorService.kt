/*
 * An Android started service that passes a socket path from its start intent to NativeCore to
 * start a binder transport supervisor, logging the result or any failure.
 */
package top.drararen.blackbox.core.system

import android.app.Service
import android.content.Intent
import android.os.IBinder

import top.drararen.blackbox.core.NativeCore
import top.drararen.blackbox.utils.Slog

class ArboxBinderSupervisorService : Service() {
    companion object {
        private const val TAG = "ArboxBinderSupervisor"
        const val EXTRA_SOCKET_PATH = "socketPath"

        private fun extra(intent: Intent?, key: String, default: String): String {
            // A null intent, a missing extra or an empty string all yield the default.
            return intent?.getStringExtra(key)?.takeIf { it.isNotEmpty() } ?: default
        }

        /**
         * Keeps the native result on one log line; null logs as empty.
         */
        private fun inline(value: String?): String = value.orEmpty().replace('\n', ';')
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val socketPath = extra(intent, EXTRA_SOCKET_PATH, "")

        try {
            val startTransport = NativeCore.startBinderTransportSupervisor(socketPath)
            Slog.i(TAG, "startBinderTransportSupervisor: ${inline(startTransport)}")
        } catch (t: Throwable) {
            Slog.w(TAG, "Failed to start binder supervisor", t)
        }

        // On restart after a kill, the intent may be null, so the socket path falls back to the
        // empty default.
        return START_STICKY
    }
}
