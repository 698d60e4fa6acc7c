package top.drararen.blackbox.core.system.am

import android.app.ActivityManager
import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import top.drararen.blackbox.core.system.ProcessRecord

/** The guests' running services. */
class ActiveServices {
    /** A running guest service; it is also the token its process and the system know it by. */
    class RunningServiceRecord(
        @JvmField val ownerProcess: ProcessRecord?,
        @JvmField val component: ComponentName,
    ) : Binder() {
        /** Started and not stopped since. */
        @JvmField var started = false
        /** The guest connections bound to it. */
        @JvmField val connections = HashSet<IBinder>()
        @JvmField val activeSince = SystemClock.elapsedRealtime()
    }

    private val services = ArrayList<RunningServiceRecord>()

    private fun find(component: ComponentName, userId: Int): RunningServiceRecord? =
        services.firstOrNull { it.component == component && it.ownerProcess?.userId == userId }

    private fun retain(process: ProcessRecord, component: ComponentName): RunningServiceRecord =
        find(component, process.userId) ?: RunningServiceRecord(process, component).also(services::add)

    fun start(process: ProcessRecord, component: ComponentName): RunningServiceRecord =
        synchronized(services) { retain(process, component).also { it.started = true } }

    fun bind(process: ProcessRecord, component: ComponentName, connection: IBinder?): RunningServiceRecord =
        synchronized(services) { retain(process, component).also { record -> connection?.let(record.connections::add) } }

    fun findRecord(component: ComponentName, userId: Int): RunningServiceRecord? = synchronized(services) { find(component, userId) }

    /** Marks the service stopped: its record, null when it was not started. */
    fun stop(component: ComponentName, userId: Int): RunningServiceRecord? =
        synchronized(services) { find(component, userId)?.takeIf { it.started }?.also { it.started = false } }

    /** Drops the connection from the user's services: the records it was bound to. */
    fun unbind(connection: IBinder, userId: Int): List<RunningServiceRecord> = synchronized(services) {
        services.filter { it.ownerProcess?.userId == userId && it.connections.remove(connection) }
    }

    /**
     * Drops the record once it is neither started nor bound; true when its process then runs no
     * guest service any more.
     */
    fun release(record: RunningServiceRecord): Boolean = synchronized(services) {
        if (record.started || record.connections.isNotEmpty() || !services.remove(record)) return false
        services.none { it.ownerProcess === record.ownerProcess }
    }

    fun running(packageName: String, userId: Int): List<ActivityManager.RunningServiceInfo> = synchronized(services) {
        services.filter { it.component.packageName == packageName && it.ownerProcess?.userId == userId }.map { record ->
            ActivityManager.RunningServiceInfo().apply {
                service = record.component
                record.ownerProcess?.let { pid = it.pid; uid = it.uid; process = it.processName }
                started = record.started
                if (started) flags = ActivityManager.RunningServiceInfo.FLAG_STARTED
                clientCount = record.connections.size
                activeSince = record.activeSince
            }
        }
    }
}
