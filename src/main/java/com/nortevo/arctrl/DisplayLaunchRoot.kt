/*
 * Creates a fullscreen root task on a display through window-organizer APIs reached by reflection,
 * then keeps that task's token so activity launches can be directed into it. create returns null
 * when no suitable createRootTask overload exists or the task has no token. Reflection failures
 * propagate as exceptions.
 */
package com.nortevo.arctrl

import android.app.ActivityOptions
import android.os.Binder

/** Resolves an optional secondary-display launch root through reflection. */
internal class DisplayLaunchRoot private constructor(private val token: Any) {
    fun applyTo(options: ActivityOptions) {
        // The setter is looked up on each call, so a platform without it throws from getMethod.
        ActivityOptions::class.java.getMethod("setLaunchRootTask", Class.forName("android.window.WindowContainerToken"))
            .invoke(options, token)
    }

    companion object {
        private const val WINDOWING_MODE_FULLSCREEN = 1

        fun create(activityTaskManager: Any, displayId: Int): DisplayLaunchRoot? {
            val windowOrganizer = activityTaskManager.javaClass.getMethod("getWindowOrganizerController").invoke(activityTaskManager)!!
            val organizer = windowOrganizer.javaClass.getMethod("getTaskOrganizerController").invoke(windowOrganizer)!!
            // Accepts either a three- or a four-argument overload; the extra trailing argument is
            // passed as false.
            val create = organizer.javaClass.methods.firstOrNull { it.name == "createRootTask" && it.parameterCount in 3..4 } ?: return null
            // The binder is used as a launch cookie to find the newly created root task.
            val cookie = Binder()
            val args = if (create.parameterCount == 4) arrayOf(displayId, WINDOWING_MODE_FULLSCREEN, cookie, false) else arrayOf(displayId, WINDOWING_MODE_FULLSCREEN, cookie)
            create.invoke(organizer, *args)
            // single requires exactly one root task on the display to carry the cookie, and throws
            // if none or several do.
            val root = (activityTaskManager.javaClass.getMethod("getAllRootTaskInfosOnDisplay", Int::class.javaPrimitiveType)
                .invoke(activityTaskManager, displayId) as List<*>).filterNotNull().single {
                (it.javaClass.getField("launchCookies").get(it) as List<*>).contains(cookie)
            }
            return root.javaClass.getField("token").get(root)?.let { DisplayLaunchRoot(it) }
        }
    }
}
