/*
 * Decides whether a guest process may hold Pico hand tracking: onHostLaunch opens a session for a
 * launcher-started XR activity, the onActivityFinished overloads and onProcessDied close it, and
 * check answers permission queries against it. Session state lives in the single current field,
 * and every read or write of it holds this object's monitor. A session only exists after
 * onHostLaunch, so check denies the permission to every caller until one is launched. The actual
 * grant still comes from the system's permission check on the host uid.
 */
package top.drararen.blackbox.core.system

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import android.util.Log
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.am.ActivityRecord

/**
 * Tracks the single launcher-started guest activity that may receive Pico's
 * hand tracking permission. The session is bound to the guest process record
 * and activity, and is dropped when either goes away or the activity does not
 * get a token before the startup deadline.
 *
 * Only a CheckPermission call for the hand tracking permission from the
 * tracked process passes through; stale or mismatched callers remain denied.
 */
object PicoHandSessions {

    const val PERMISSION = "com.picovr.permission.HAND_TRACKING"

    /**
     * check drops a session whose activity still has no token this long after the session was
     * created.
     */
    private const val STARTUP_TIMEOUT_MS = 15_000L

    class Session(
        val activity: ActivityRecord,
        val process: ProcessRecord
    ) {
        /**
         * Measured from when the session was created, for example at elapsed time 100000 the
         * deadline is 115000.
         */
        val startupDeadline: Long = SystemClock.elapsedRealtime() + STARTUP_TIMEOUT_MS
        /**
         * Null until the first check, then used only to log when the system answer changes.
         */
        var lastGrant: Boolean? = null
    }

    /**
     * Computed once on first use: false on non-Pico devices, and otherwise taken from a boolean in
     * the host manifest meta-data, where a missing value means false.
     */
    private val enabled by lazy {
        if (!OpenXrGuestDetector.isPicoDevice) {
            false
        } else {
            val ctx = BlackBoxCore.getContext()
            @Suppress("DEPRECATION")
            val app = ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                PackageManager.GET_META_DATA
            )
            app.metaData?.getBoolean("xrdroid.pico.hand_sessions") == true
        }
    }

    private var current: Session? = null

    @JvmStatic
    fun onHostLaunch(intent: Intent, activity: ActivityRecord) {
        if (!enabled || intent.action != Intent.ACTION_MAIN) return
        if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            !intent.hasCategory(Intent.CATEGORY_INFO)) return
        val ctx = BlackBoxCore.getContext()
        val pid = Binder.getCallingPid()
        // Only a launch coming from the host's own main process counts: same uid, not a known
        // guest pid, and a process name equal to the host package.
        if (Binder.getCallingUid() != Process.myUid() ||
            BProcessManagerService.get().findProcessByPid(pid) != null ||
            BProcessManagerService.findProcessNameByPid(ctx, pid) != ctx.packageName
        ) return
        val process = activity.processRecord
        val isXr = process != null && !activity.finished &&
            OpenXrGuestDetector.isEnabled(process.info.packageName, process.userId)
        synchronized(this) {
            // Relaunching the tracked activity keeps its session, including its deadline and
            // lastGrant.
            if (current?.activity === activity) return
            // Any other qualifying launch replaces the session, or clears it when the activity is
            // finished, has no process or is not an XR guest.
            current = if (isXr && process != null) Session(activity, process) else null
        }
    }

    @JvmStatic
    @Synchronized
    fun onActivityFinished(activity: ActivityRecord) {
        if (current?.activity === activity) current = null
    }

    @JvmStatic
    @Synchronized
    fun onActivityFinished(record: ProcessRecord, token: IBinder?) {
        val session = current
        // Clears only when both the process and the non-null activity token match the session.
        if (token != null && session?.process === record && session.activity.token == token) current = null
    }

    @JvmStatic
    fun onProcessDied(record: ProcessRecord) = synchronized(this) {
        if (current?.process === record) current = null
    }

    internal fun check(
        permission: String?,
        packageName: String,
        userId: Int,
        pid: Int,
        uid: Int
    ): Boolean? {
        // Null means this class does not decide the request, either because the permission is a
        // different one or because the feature is off; false means denied.
        if (permission != PERMISSION || !enabled) return null
        val hostUid = Process.myUid()
        // The binder caller must be the host uid and must be the pid it claims to be.
        if (Binder.getCallingUid() != hostUid ||
            uid != hostUid ||
            Binder.getCallingPid() != pid
        ) return false

        // Query BProcessManagerService before taking this object's lock.
        val process = BProcessManagerService.get().findProcessByPid(pid) ?: return false
        // The claimed package and user must match the process record found for that pid.
        if (process.info.packageName != packageName || process.userId != userId)
            return false
        synchronized(PicoHandSessions) {
            val session = current ?: return false
            if (session.process !== process || session.activity.finished) return false
            // The startup timeout applies only while the activity has no token; once it has one,
            // the session does not expire on its own.
            if (session.activity.token == null &&
                SystemClock.elapsedRealtime() >= session.startupDeadline
            ) {
                current = null
                return false
            }

            val ctx = BlackBoxCore.getContext()
            val granted = ctx.checkPermission(PERMISSION, pid, hostUid) ==
                PackageManager.PERMISSION_GRANTED
            // Logs only when the answer changes, so repeated checks do not flood the log.
            if (session.lastGrant != granted) {
                session.lastGrant = granted
                Log.i("PicoHandSessions", "System hand permission for $packageName pid=$pid granted=$granted")
            }
            return granted
        }
    }
}
