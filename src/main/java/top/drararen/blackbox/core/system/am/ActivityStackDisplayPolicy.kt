/*
 * Picks the display a sandbox activity starts on and decides whether a launch needs a separate
 * host task. A display id can come from an ActivityOptions bundle, from an intent extra, or from a
 * task's displayId field read by reflection. INVALID_DISPLAY (no choice) and DEFAULT_DISPLAY are
 * always counted as available. resolveLaunchOptions turns the intent extra into options, and
 * sanitizeLaunchOptions drops a target display that no longer exists. The task checks compare an
 * existing TaskRecord's display with the requested one.
 */
package top.drararen.blackbox.core.system.am

import android.app.ActivityOptions
import android.app.TaskInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.Display.DEFAULT_DISPLAY
import android.view.Display.INVALID_DISPLAY
import java.lang.reflect.Field
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.utils.ComponentUtils
import top.drararen.blackbox.utils.Slog

/**
 * Decides which display a sandbox Activity launch targets and whether it needs its own host task.
 */
class ActivityStackDisplayPolicy {
    /**
     * Reads the id stored by ActivityOptions.setLaunchDisplayId; a missing key or a failed read
     * gives INVALID_DISPLAY.
     */
    fun getLaunchDisplayId(launchOptions: Bundle?): Int {
        if (launchOptions == null) {
            return INVALID_DISPLAY
        }
        return runCatching {
            launchOptions.getInt(KEY_LAUNCH_DISPLAY_ID, INVALID_DISPLAY)
        }.onFailure {
            Slog.w(TAG, "Unable to read launch display id from ActivityOptions", it)
        }.getOrDefault(INVALID_DISPLAY)
    }

    fun displayIdOf(taskInfo: TaskInfo?): Int {
        if (taskInfo == null) {
            return INVALID_DISPLAY
        }

        // Walks from the runtime class up through its superclasses, because displayId may be
        // declared on a parent class; if no class declares it, cls ends up null and
        // INVALID_DISPLAY is returned.
        var cls: Class<*>? = taskInfo.javaClass
        while (cls != null) {
            try {
                val field: Field = cls.getDeclaredField("displayId")
                field.setAccessible(true)
                return field.getInt(taskInfo)
            } catch (ignored: NoSuchFieldException) {
                cls = cls.superclass
            } catch (e: Throwable) {
                Slog.w(TAG, "Unable to read display id for task ${taskInfo.taskId}", e)
                return INVALID_DISPLAY
            }
        }
        return INVALID_DISPLAY
    }

    /**
     * True for a record launched toward an external display that now sits on the default display
     * and does not ask for a new task; shouldStartNewHostTask then forces a new host task.
     */
    fun isStaleExternalTaskOnDefault(taskRecord: TaskRecord?): Boolean {
        if (taskRecord == null || !isExternalDisplayId(taskRecord.launchDisplayId)) {
            return false
        }
        return taskRecord.displayId == DEFAULT_DISPLAY && !taskRecord.needNewTask()
    }

    fun shouldStartInSeparateHostTask(launchDisplayId: Int): Boolean {
        return isExternalDisplayId(launchDisplayId) && isLaunchDisplayAvailable(launchDisplayId)
    }

    fun isExternalDisplayId(displayId: Int): Boolean {
        return displayId != INVALID_DISPLAY && displayId != DEFAULT_DISPLAY
    }

    /**
     * Example: with display 2 present, a non-stale task on display 0 gives 0 != 2, so true; a task
     * on display 2 gives false; a launch on display 0 returns false at the first check.
     */
    fun shouldStartNewHostTask(existingTask: TaskRecord?, launchDisplayId: Int): Boolean {
        if (existingTask == null || !shouldStartInSeparateHostTask(launchDisplayId)) {
            return false
        }
        if (isStaleExternalTaskOnDefault(existingTask)) {
            return true
        }
        val taskDisplayId = existingTask.displayId
        // A task whose display is unknown is treated as a mismatch.
        return taskDisplayId == INVALID_DISPLAY || taskDisplayId != launchDisplayId
    }

    /**
     * The intent extra takes precedence over existing options. An extra naming a display that does
     * not exist is removed from the intent, and the options are returned unchanged.
     */
    fun resolveLaunchOptions(
        activityInfo: ActivityInfo,
        intent: Intent?,
        existingOptions: Bundle?,
    ): Bundle? {
        if (intent != null) {
            val explicitDisplayId =
                intent.getIntExtra("top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID", INVALID_DISPLAY)
            if (explicitDisplayId != INVALID_DISPLAY) {
                if (!isLaunchDisplayAvailable(explicitDisplayId)) {
                    Slog.w(
                        TAG,
                        "Ignore unavailable sandbox launch display #$explicitDisplayId " +
                            "for ${ComponentUtils.toComponentName(activityInfo)}",
                    )
                    // Drop the unavailable display request from the intent.
                    intent.removeExtra("top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID")
                    return existingOptions
                }
                Slog.d(TAG, "Launch sandbox activity on display #$explicitDisplayId")
                return launchOptionsForDisplay(existingOptions, explicitDisplayId)
            }

            // Plain MAIN launches in sandbox runtime mode 5 are pinned to the default display.
            if (
                existingOptions == null &&
                intent.action == Intent.ACTION_MAIN &&
                intent.getIntExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_RUNTIME_MODE", 0) == 5
            ) {
                // Applies only when the caller passed no options, so an explicit caller choice is
                // not overridden.
                return launchOptionsForDisplay(null, DEFAULT_DISPLAY)
            }
        }
        return existingOptions
    }

    /**
     * Returns the same bundle when its display is unset, default or present. Otherwise it returns
     * a copy without the display key and leaves the caller's bundle untouched. Example: options
     * asking for display 3 after that display is gone yield a copy with no launch display set.
     */
    fun sanitizeLaunchOptions(
        launchOptions: Bundle?,
        target: Intent?,
        reason: String?,
    ): Bundle? {
        if (launchOptions == null) {
            return null
        }

        val desiredDisplayId = getLaunchDisplayId(launchOptions)
        if (
            desiredDisplayId == INVALID_DISPLAY ||
            desiredDisplayId == DEFAULT_DISPLAY ||
            isLaunchDisplayAvailable(desiredDisplayId)
        ) {
            return launchOptions
        }

        val safeOptions = Bundle(launchOptions).apply {
            remove(KEY_LAUNCH_DISPLAY_ID)
        }
        Slog.w(
            TAG,
            "Remove unavailable launch display #$desiredDisplayId reason=$reason target=$target",
        )
        return safeOptions
    }

    /**
     * Unset and default ids count as available, so callers only need to test external ids; a
     * missing DisplayManager or a failing lookup counts as unavailable.
     */
    private fun isLaunchDisplayAvailable(displayId: Int): Boolean {
        if (displayId == INVALID_DISPLAY || displayId == DEFAULT_DISPLAY) {
            return true
        }
        // Only checks that a display with this id currently exists.
        return try {
            val displayManager =
                BlackBoxCore.getContext().getSystemService(Context.DISPLAY_SERVICE)
                    as DisplayManager?
            displayManager?.getDisplay(displayId) != null
        } catch (e: Throwable) {
            Slog.w(TAG, "Unable to check launch display #$displayId", e)
            false
        }
    }

    /**
     * Builds a bundle holding only the launch display. When existingOptions is given, that bundle
     * is merged into it in place, so the caller's own bundle is changed and returned; its other
     * keys are kept and any earlier display id is replaced.
     */
    private fun launchOptionsForDisplay(existingOptions: Bundle?, launchDisplayId: Int): Bundle {
        val options =
            ActivityOptions.makeBasic()
                .setLaunchDisplayId(launchDisplayId)
                .toBundle()
        existingOptions?.putAll(options)
        return existingOptions ?: options
    }

    companion object {
        private const val TAG = "ActivityStackDisplayPolicy"
        /**
         * Bundle key under which ActivityOptions.toBundle stores the launch display id, read
         * directly by getLaunchDisplayId and removed by sanitizeLaunchOptions.
         */
        private const val KEY_LAUNCH_DISPLAY_ID = "android.activity.launchDisplayId"
    }
}
