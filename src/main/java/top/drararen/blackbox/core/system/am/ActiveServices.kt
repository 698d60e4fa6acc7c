package top.drararen.blackbox.core.system.am

import android.content.ComponentName
import android.os.Binder
import top.drararen.blackbox.core.system.ProcessRecord

/** The guests' running services. */
class ActiveServices {
    /** A running guest service; it is also the token its process and the system know it by. */
    class RunningServiceRecord(
        @JvmField val ownerProcess: ProcessRecord?,
        @JvmField val component: ComponentName,
    ) : Binder()
}
