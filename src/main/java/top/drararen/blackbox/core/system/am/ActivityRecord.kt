package top.drararen.blackbox.core.system.am

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.IBinder
import top.drararen.blackbox.core.system.ProcessRecord

/** One guest activity: what was launched, in which process, and its host token once it exists. */
class ActivityRecord(
    @JvmField val intent: Intent,
    @JvmField val info: ActivityInfo,
    @JvmField val userId: Int,
    @JvmField val callingPackage: String?,
    @JvmField val resultTo: ComponentName?,
) {
    @JvmField var token: IBinder? = null
    @JvmField var processRecord: ProcessRecord? = null
    @JvmField var task: TaskRecord? = null
    @JvmField var finished: Boolean = false

    val component: ComponentName?
        get() = ComponentName(info.packageName, info.name)
}
