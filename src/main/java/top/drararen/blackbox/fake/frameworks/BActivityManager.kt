package top.drararen.blackbox.fake.frameworks

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.entity.am.RunningAppProcesses

class BActivityManager : BlackManager<BActivityManagerService>() {
    override fun getServiceName(): String = "activity_manager"

    fun onActivityResumed(token: IBinder?) = getService().onActivityResumed(token)

    fun onActivityDestroyed(token: IBinder?) = getService().onActivityDestroyed(token)

    fun onFinishActivity(token: IBinder?) = getService().onFinishActivity(token)

    fun getCallingActivity(token: IBinder?, userId: Int): ComponentName? = getService().getCallingActivity(token, userId)

    fun getCallingPackage(token: IBinder?, userId: Int): String? = getService().getCallingPackage(token, userId)

    fun getRunningAppProcesses(packageName: String?, userId: Int): RunningAppProcesses? =
        getService().getRunningAppProcesses(packageName, userId)

    fun startActivity(intent: Intent, userId: Int): Boolean = getService().startActivity(intent, userId)

    fun publishArctrlSandboxEvent(event: Bundle): Boolean = getService().publishArctrlSandboxEvent(event)

    companion object {
        private val sActivityManager = BActivityManager()

        @JvmStatic
        fun get(): BActivityManager = sActivityManager
    }
}
