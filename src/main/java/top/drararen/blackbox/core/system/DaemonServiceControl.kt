package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Whether the host's DaemonService component is enabled (it is the sandbox's keep-alive). */
object DaemonServiceControl {
    private fun component(context: Context) = ComponentName(context, DaemonService::class.java)

    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(component(context)) !=
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            component(context),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
