package top.drararen.blackbox.core.system

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Keeps the host process alive for the sandbox: started with the core and bound by hosted views
 * (the foreground lease), it is restarted by the system when killed.
 */
class DaemonService : Service() {
    private val lease = Binder()

    override fun onBind(intent: Intent?): IBinder = lease

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
}
