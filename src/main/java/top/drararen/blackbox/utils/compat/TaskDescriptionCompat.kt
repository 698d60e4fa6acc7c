package top.drararen.blackbox.utils.compat

import android.app.ActivityManager
import android.graphics.drawable.Icon
import top.drararen.blackbox.BlackBoxCore

object TaskDescriptionCompat {
    /**
     * A copy of a guest's task description that the host can show: an icon given as a resource of
     * another package (the guest's, which the system cannot load for the host) or as a file of the
     * guest is dropped; label and colors stay.
     */
    @JvmStatic
    fun fix(description: ActivityManager.TaskDescription?): ActivityManager.TaskDescription? {
        if (description == null) return null
        val fixed = ActivityManager.TaskDescription(description)
        val icon = fixed.rawIcon
        if (icon != null && icon.type == Icon.TYPE_RESOURCE && icon.resPackage != BlackBoxCore.getHostPkg()) {
            fixed.setIcon(null)
        }
        fixed.setIconFilename(null)
        return fixed
    }
}
