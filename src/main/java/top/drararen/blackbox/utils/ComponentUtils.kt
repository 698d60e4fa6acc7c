package top.drararen.blackbox.utils

import android.content.ComponentName
import android.content.pm.ComponentInfo

object ComponentUtils {
    @JvmStatic
    fun toComponentName(info: ComponentInfo): ComponentName = ComponentName(info.packageName, info.name)
}
