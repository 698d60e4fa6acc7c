package top.drararen.blackbox.proxy

import android.app.Activity
import android.os.Bundle
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.proxy.record.ProxyPendingRecord

/**
 * The host activity a guest's pending activity intent is sent to, in the sandbox slot ":pN" (one
 * subclass per slot): it starts the guest activity the intent carries in the sandbox and finishes.
 */
open class ProxyPendingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
        intent.setExtrasClassLoader(classLoader)
        val record = ProxyPendingRecord.create(intent)
        record.mTarget?.let { BActivityManagerService.get().startActivity(it, record.mUserId) }
    }

    class P0 : ProxyPendingActivity()
    class P1 : ProxyPendingActivity()
    class P2 : ProxyPendingActivity()
    class P3 : ProxyPendingActivity()
    class P4 : ProxyPendingActivity()
    class P5 : ProxyPendingActivity()
    class P6 : ProxyPendingActivity()
    class P7 : ProxyPendingActivity()
    class P8 : ProxyPendingActivity()
    class P9 : ProxyPendingActivity()
    class P10 : ProxyPendingActivity()
    class P11 : ProxyPendingActivity()
    class P12 : ProxyPendingActivity()
    class P13 : ProxyPendingActivity()
    class P14 : ProxyPendingActivity()
    class P15 : ProxyPendingActivity()
    class P16 : ProxyPendingActivity()
    class P17 : ProxyPendingActivity()
    class P18 : ProxyPendingActivity()
    class P19 : ProxyPendingActivity()
    class P20 : ProxyPendingActivity()
    class P21 : ProxyPendingActivity()
    class P22 : ProxyPendingActivity()
    class P23 : ProxyPendingActivity()
    class P24 : ProxyPendingActivity()
    class P25 : ProxyPendingActivity()
    class P26 : ProxyPendingActivity()
    class P27 : ProxyPendingActivity()
    class P28 : ProxyPendingActivity()
    class P29 : ProxyPendingActivity()
    class P30 : ProxyPendingActivity()
    class P31 : ProxyPendingActivity()
    class P32 : ProxyPendingActivity()
    class P33 : ProxyPendingActivity()
    class P34 : ProxyPendingActivity()
    class P35 : ProxyPendingActivity()
    class P36 : ProxyPendingActivity()
    class P37 : ProxyPendingActivity()
    class P38 : ProxyPendingActivity()
    class P39 : ProxyPendingActivity()
    class P40 : ProxyPendingActivity()
    class P41 : ProxyPendingActivity()
    class P42 : ProxyPendingActivity()
    class P43 : ProxyPendingActivity()
    class P44 : ProxyPendingActivity()
    class P45 : ProxyPendingActivity()
    class P46 : ProxyPendingActivity()
    class P47 : ProxyPendingActivity()
    class P48 : ProxyPendingActivity()
    class P49 : ProxyPendingActivity()
}
