package top.drararen.blackbox.core.system.am

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.BProcessManagerService
import top.drararen.blackbox.core.system.ISystemService
import top.drararen.blackbox.entity.am.RunningAppProcesses

/**
 * The sandbox's activity manager: keeps the guest activities by their host tokens and answers
 * what the guests ask about them and about their processes.
 */
class BActivityManagerService private constructor() : ISystemService {
    private val activities = HashMap<IBinder, ActivityRecord>()

    override fun systemReady() {}

    /** Tracks a guest activity once the host has given it a token. */
    fun onActivityCreated(token: IBinder, record: ActivityRecord) {
        record.token = token
        synchronized(activities) { activities[token] = record }
    }

    fun findActivityRecord(token: IBinder?): ActivityRecord? = synchronized(activities) { activities[token] }

    fun onActivityResumed(token: IBinder?) {
        findActivityRecord(token)?.finished = false
    }

    fun onFinishActivity(token: IBinder?) {
        findActivityRecord(token)?.finished = true
    }

    fun onActivityDestroyed(token: IBinder?) {
        synchronized(activities) { activities.remove(token) }?.finished = true
    }

    /** The component that started the activity for a result, as Activity.getCallingActivity. */
    fun getCallingActivity(token: IBinder?, userId: Int): ComponentName? =
        findActivityRecord(token)?.takeIf { it.userId == userId }?.resultTo

    fun getCallingPackage(token: IBinder?, userId: Int): String? =
        findActivityRecord(token)?.takeIf { it.userId == userId }?.let { it.resultTo?.packageName ?: it.callingPackage }

    /** The package's running guest processes for the user. */
    fun getRunningAppProcesses(packageName: String?, userId: Int): RunningAppProcesses {
        val processes = BProcessManagerService.get().processes()
            .filter { it.userId == userId && (packageName == null || it.packageName == packageName) }
            .map { record ->
                ActivityManager.RunningAppProcessInfo(record.processName, record.pid, arrayOf(record.packageName)).apply {
                    uid = record.uid
                    importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            }
        return RunningAppProcesses(processes)
    }

    /** Sends a sandbox event (e.g. the hosted IME's visibility request) to the host app. */
    fun publishArctrlSandboxEvent(event: Bundle): Boolean {
        val context = BlackBoxCore.getContext()
        context.sendBroadcast(Intent(ACTION_SANDBOX_EVENT).setPackage(context.packageName).putExtras(event))
        return true
    }

    companion object {
        const val ACTION_SANDBOX_EVENT = "top.drararen.blackbox.action.ARCTRL_SANDBOX_EVENT"
        private val sService = BActivityManagerService()

        @JvmStatic
        fun get(): BActivityManagerService = sService
    }
}
