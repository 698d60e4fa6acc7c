package top.drararen.blackbox.core.system.am

import android.view.Display

/** A guest task: its activities and the display it was asked for and the one it sits on. */
class TaskRecord(
    @JvmField val id: Int,
    @JvmField val userId: Int,
    @JvmField val launchDisplayId: Int,
) {
    @JvmField val activities = ArrayList<ActivityRecord>()
    @JvmField var displayId: Int = Display.INVALID_DISPLAY

    /** True once every activity of the task has finished, so a launch needs a new task. */
    fun needNewTask(): Boolean = activities.all { it.finished }
}
