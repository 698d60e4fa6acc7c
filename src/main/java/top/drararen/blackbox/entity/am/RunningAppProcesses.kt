package top.drararen.blackbox.entity.am

import android.app.ActivityManager

/** The running processes of a package in the sandbox. */
class RunningAppProcesses(
    @JvmField val mAppProcessInfoList: List<ActivityManager.RunningAppProcessInfo>,
)
