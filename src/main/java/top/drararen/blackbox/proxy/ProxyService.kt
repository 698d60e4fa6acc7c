package top.drararen.blackbox.proxy

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * The service of a sandbox slot ":pN" (one subclass per slot). A hosted window binds it with the
 * process lease, which holds the slot's process for the life of its session.
 */
open class ProxyService : Service() {
    private val lease = Binder()

    override fun onBind(intent: Intent?): IBinder? = lease.takeIf { intent?.action == ACTION_PROCESS_LEASE }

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
