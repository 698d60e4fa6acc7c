package top.drararen.blackbox.proxy

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.dispatcher.AppJobServiceDispatcher
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.proxy.record.ProxyPendingRecord

/**
 * The service of a sandbox slot ":pN" (one subclass per slot). A hosted window binds it with the
 * process lease, which holds the slot's process for the life of its session. Starts and binds that
 * carry a guest service run that service in the slot's process; the system's job binds (the
 * sandbox reschedules guest jobs onto this service) go to the job dispatcher.
 */
open class ProxyService : Service() {
    private val lease = Binder()
    /** The guest services this slot runs, created on their first start or bind. */
    private val services = HashMap<ComponentName, Service>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val record = record(intent) ?: return START_NOT_STICKY
        return guest(record).onStartCommand(record.mTarget, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        if (intent?.action == ACTION_PROCESS_LEASE) return lease
        val record = record(intent) ?: return AppJobServiceDispatcher.get().createBinder()
        return guest(record).onBind(record.mTarget)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (intent?.action == ACTION_PROCESS_LEASE) return false
        val record = record(intent) ?: return false.also { AppJobServiceDispatcher.get().onUnbind() }
        services[record.mTarget!!.component]?.onUnbind(record.mTarget)
        return false
    }

    override fun onDestroy() {
        services.values.forEach(Service::onDestroy)
        services.clear()
        AppJobServiceDispatcher.get().onDestroy()
        super.onDestroy()
    }

    /** The guest target saved in the intent, null for the system's job binds. */
    private fun record(intent: Intent?): ProxyPendingRecord? = intent?.let {
        it.setExtrasClassLoader(classLoader)
        ProxyPendingRecord.create(it).takeIf { record -> record.mTarget != null }
    }

    private fun guest(record: ProxyPendingRecord): Service {
        val component = record.mTarget!!.component!!
        return services.getOrPut(component) {
            val info = BPackageManagerService.get().getServiceInfo(component, 0, record.mUserId)
                ?: error("No sandbox service $component")
            BActivityThread.currentActivityThread().createService(info, Binder()) ?: error("$component is no Service")
        }
    }

    companion object {
        private const val ACTION_PROCESS_LEASE = "top.drararen.blackbox.HOSTED_PROCESS_LEASE"
    }

    class P0 : ProxyService()
    class P1 : ProxyService()
    class P2 : ProxyService()
    class P3 : ProxyService()
    class P4 : ProxyService()
    class P5 : ProxyService()
    class P6 : ProxyService()
    class P7 : ProxyService()
    class P8 : ProxyService()
    class P9 : ProxyService()
    class P10 : ProxyService()
    class P11 : ProxyService()
    class P12 : ProxyService()
    class P13 : ProxyService()
    class P14 : ProxyService()
    class P15 : ProxyService()
    class P16 : ProxyService()
    class P17 : ProxyService()
    class P18 : ProxyService()
    class P19 : ProxyService()
    class P20 : ProxyService()
    class P21 : ProxyService()
    class P22 : ProxyService()
    class P23 : ProxyService()
    class P24 : ProxyService()
    class P25 : ProxyService()
    class P26 : ProxyService()
    class P27 : ProxyService()
    class P28 : ProxyService()
    class P29 : ProxyService()
    class P30 : ProxyService()
    class P31 : ProxyService()
    class P32 : ProxyService()
    class P33 : ProxyService()
    class P34 : ProxyService()
    class P35 : ProxyService()
    class P36 : ProxyService()
    class P37 : ProxyService()
    class P38 : ProxyService()
    class P39 : ProxyService()
    class P40 : ProxyService()
    class P41 : ProxyService()
    class P42 : ProxyService()
    class P43 : ProxyService()
    class P44 : ProxyService()
    class P45 : ProxyService()
    class P46 : ProxyService()
    class P47 : ProxyService()
    class P48 : ProxyService()
    class P49 : ProxyService()
}
