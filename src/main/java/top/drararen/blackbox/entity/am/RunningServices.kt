package top.drararen.blackbox.entity.am

import android.app.ActivityManager

/** The running services of a package in the sandbox. */
class RunningServices(
    @JvmField val mRunningServiceInfoList: List<ActivityManager.RunningServiceInfo>,
)
