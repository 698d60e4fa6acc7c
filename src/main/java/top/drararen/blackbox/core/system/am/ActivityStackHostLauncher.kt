/*
 * Starts the host-side activity that stands in for a sandbox activity, trying several launch
 * routes in turn. startHostActivity first removes unavailable displays through
 * ActivityStackDisplayPolicy. It then tries a privileged start on the requested display, then the
 * launch process's client, then the activity manager with the caller's application thread, and
 * finally the host Context. Int.MIN_VALUE marks a route that failed so the next one is tried.
 * setNewTaskIdentity prepares the shadow intent so each launch gets its own task, and
 * realStartActivity forwards a start straight to the system activity manager under the host
 * package.
 */
package top.drararen.blackbox.core.system.am

import a.ActivityManagerSingleton
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.view.Display.INVALID_DISPLAY
import black.android.app.IActivityManagerContext
import java.util.UUID
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.core.system.ArboxShizukuActivityStarter
import top.drararen.blackbox.core.system.OpenXrGuestDetector
import top.drararen.blackbox.core.system.ProcessRecord
import top.drararen.blackbox.utils.Slog
import top.drararen.blackbox.utils.compat.ApplicationThreadCompat
import top.drararen.blackreflection.BlackReflection

class ActivityStackHostLauncher(
    private val displayPolicy: ActivityStackDisplayPolicy,
) {
    fun realStartActivity(
        appThread: IInterface?,
        intent: Intent,
        resolvedType: String?,
        resultTo: IBinder?,
        resultWho: String?,
        requestCode: Int,
        flags: Int,
        options: Bundle?,
    ): Int {
        // Clear the 0xe start flags before forwarding to the host.
        val realFlags = flags and 0xe.inv()
        // The privileged route is tried first; if it succeeds, 0 is returned without calling the
        // activity manager.
        try {
            if (tryStartActivityWithPrivilegedDisplay(intent, options)) {
                return 0
            }
            // Wraps the system activity manager singleton through reflection so startActivity can
            // be called with the host package as the calling package.
            val activityManager =
                BlackReflection.create(
                    IActivityManagerContext::class.java,
                    ActivityManagerSingleton.instance().getDefault(),
                    false,
                )
            activityManager.startActivity(
                appThread,
                BlackBoxCore.getHostPkg(),
                intent,
                resolvedType,
                resultTo,
                resultWho,
                requestCode,
                realFlags,
                null,
                options,
            )
        } catch (e: Throwable) {
            Slog.e(TAG, "Unable to start host activity $intent", e)
        }
        // Returns 0 in every case; the activity manager's result is not read.
        return 0
    }

    fun setNewTaskIdentity(
        shadow: Intent,
        record: ActivityRecord,
        pinState: ArctrlSandboxPinState,
    ) {
        // NEW_TASK with NEW_DOCUMENT puts the shadow in its own task, and the branch below decides
        // how repeated launches are kept apart.
        shadow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        if (
            OpenXrGuestDetector.isPicoDevice &&
            !pinState.sandboxProjectionEnabled &&
            OpenXrGuestDetector.isEnabled(record.component?.packageName, record.userId)
        ) {
            // A unique data Uri makes every shadow intent distinct, so document mode opens a new
            // task per launch instead of reusing a task with an equal intent.
            shadow.data = Uri.fromParts("arctrl-xr-task", UUID.randomUUID().toString(), null)
        } else {
            // MULTIPLE_TASK creates a new task even when an equal intent already has one.
            shadow.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
    }

    fun startHostActivity(
        shadow: Intent,
        launchOptions: Bundle?,
        target: Intent?,
        reason: String?,
        callerAppThread: IBinder?,
        launchProcess: ProcessRecord?,
    ) {
        // Holds the raw options first, so the failure log still has a value if sanitizing throws.
        var safeOptions = launchOptions
        try {
            safeOptions = displayPolicy.sanitizeLaunchOptions(launchOptions, target, reason)
            Slog.i(
                TAG,
                "Start host activity reason=$reason shadow=$shadow target=$target " +
                    "options=$safeOptions callerAppThread=$callerAppThread " +
                    "launchProcess=${describeProcess(launchProcess)}",
            )

            if (tryStartActivityWithPrivilegedDisplay(shadow, safeOptions)) {
                return
            }

            val launchProcessClient = launchProcess?.bActivityThread
            if (launchProcessClient != null) {
                try {
                    val result = launchProcessClient.startHostActivity(shadow, safeOptions)
                    Slog.i(
                        TAG,
                        "Start host activity in launch process result=$result " +
                            "reason=$reason shadow=$shadow",
                    )
                    // Only Int.MIN_VALUE counts as failure here; any other result ends the launch,
                    // and a failure or exception falls through to the caller route.
                    if (result != Int.MIN_VALUE) {
                        return
                    }
                } catch (t: Throwable) {
                    Slog.w(
                        TAG,
                        "Start host activity in launch process failed reason=$reason shadow=$shadow",
                        t,
                    )
                }
            }

            // A dead or unconvertible caller binder gives null, which skips this route.
            val callerThread = asApplicationThread(callerAppThread)
            if (callerThread != null) {
                val result = startHostActivityAsCaller(callerThread, shadow, safeOptions)
                Slog.i(
                    TAG,
                    "Start host activity as caller result=$result reason=$reason shadow=$shadow",
                )
                if (result != Int.MIN_VALUE) {
                    return
                }
            }

            // Last resort: start from the host application context, passing options only when
            // there are any.
            if (safeOptions == null) {
                BlackBoxCore.getContext().startActivity(shadow)
            } else {
                BlackBoxCore.getContext().startActivity(shadow, safeOptions)
            }
        } catch (t: Throwable) {
            Slog.e(
                TAG,
                "Start host activity failed reason=$reason shadow=$shadow target=$target " +
                    "options=$safeOptions callerAppThread=$callerAppThread " +
                    "launchProcess=${describeProcess(launchProcess)}",
                t,
            )
            // Rethrows unchecked throwables as they are and wraps checked ones, so callers still
            // see the failure after it is logged.
            when (t) {
                is RuntimeException -> throw t
                is Error -> throw t
                else -> throw RuntimeException(t)
            }
        }
    }

    /**
     * Used only when the options name a display and the pin state read from the intent says a
     * privileged starter is in use. The starter's Boolean decides whether the launch counts as
     * done, and an exception counts as not done.
     */
    private fun tryStartActivityWithPrivilegedDisplay(
        intent: Intent,
        options: Bundle?,
    ): Boolean {
        val displayId = displayPolicy.getLaunchDisplayId(options)
        if (displayId == INVALID_DISPLAY) {
            return false
        }
        if (!ArctrlSandboxPinState.fromIntent(intent, null).isUsingShizuku) {
            return false
        }

        return try {
            ArboxShizukuActivityStarter.startActivityOnDisplay(
                BlackBoxCore.getContext(),
                intent,
                options,
            )
        } catch (e: Throwable) {
            Slog.w(
                TAG,
                "Privileged startActivityOnDisplay failed display=$displayId intent=$intent",
                e,
            )
            false
        }
    }

    private fun asApplicationThread(callerAppThread: IBinder?): IInterface? {
        if (callerAppThread == null || !callerAppThread.isBinderAlive) {
            return null
        }
        return try {
            ApplicationThreadCompat.asInterface(callerAppThread)
        } catch (e: Throwable) {
            Slog.w(TAG, "Unable to convert caller appThread", e)
            null
        }
    }

    /**
     * Starts with the caller's application thread but with no result target and request code -1,
     * so no result is delivered. A null return is read as 0, and any exception becomes
     * Int.MIN_VALUE.
     */
    private fun startHostActivityAsCaller(
        callerAppThread: IInterface,
        shadow: Intent,
        launchOptions: Bundle?,
    ): Int {
        return try {
            val activityManager =
                BlackReflection.create(
                    IActivityManagerContext::class.java,
                    ActivityManagerSingleton.instance().getDefault(),
                    false,
                )
            activityManager.startActivity(
                callerAppThread,
                BlackBoxCore.getHostPkg(),
                shadow,
                null,
                null,
                null,
                -1,
                0,
                null,
                launchOptions,
            ) ?: 0
        } catch (e: Throwable) {
            Slog.w(TAG, "Start host activity as caller failed shadow=$shadow", e)
            Int.MIN_VALUE
        }
    }

    /**
     * Short label for logs in the form name/bpid=…/pid=…; a null process prints as "null".
     */
    private fun describeProcess(process: ProcessRecord?): String {
        if (process == null) {
            return "null"
        }
        return "${process.processName}/bpid=${process.bpid}/pid=${process.pid}"
    }

    companion object {
        private const val TAG = "ActivityStackHostLauncher"
    }
}
