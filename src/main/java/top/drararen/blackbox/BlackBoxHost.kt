/*
 * Bootstraps BlackBoxCore while the application attaches. It returns early on devices that report
 * no 64-bit ABI. In guest processes it reserves the relay page, then runs the four core attach
 * stages in a fixed order. Each stage has its own try, so a failure is logged and the next stage
 * still runs. startCore enables the daemon setting and creates the core once per process.
 * currentProcessName identifies the process for both the guest check and isHostMainProcess.
 */
package top.drararen.blackbox

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.Objects
import top.drararen.blackbox.app.configuration.ClientConfiguration
import top.drararen.blackbox.core.NativeCore
import top.drararen.blackbox.core.system.DaemonServiceControl

object BlackBoxHost {
    private const val TAG = "BlackBoxHost"

    @Volatile
    private var coreStarted = false
    private val coreLock = Any()

    @JvmStatic
    @JvmOverloads
    fun attach(
        application: Application,
        base: Context,
        config: ClientConfiguration? = null
    ) {
        if (Build.SUPPORTED_64_BIT_ABIS.isEmpty()) {
            Log.w(TAG, "Skipping BlackBox initialization on unsupported 32-bit ARM device")
            return
        }
        // Guest processes named "<package>:p0" .. "<package>:p49" reserve the relay page.
        val processIndex = currentProcessName(base)
            .removePrefix("${base.packageName}:p")
            .toIntOrNull()
        if (processIndex != null && processIndex in 0 until 50) {
            NativeCore.reserveGuestRelayPage()
        }
        try {
            BlackBoxCore.get().closeCodeInit()
        } catch (e: Exception) {
            Log.e(TAG, "Error in closeCodeInit: ${e.message}")
        }
        try {
            BlackBoxCore.get().onBeforeMainApplicationAttach(application, base)
        } catch (e: Exception) {
            Log.e(TAG, "Error in onBeforeMainApplicationAttach: ${e.message}")
        }
        try {
            BlackBoxCore.get().doAttachBaseContext(
                base,
                config ?: HostConfig(Objects.requireNonNull(base.packageName)) {
                    DaemonServiceControl.isEnabled(base)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error in doAttachBaseContext: ${e.message}")
        }
        try {
            BlackBoxCore.get().onAfterMainApplicationAttach(application, base)
        } catch (e: Exception) {
            Log.e(TAG, "Error in onAfterMainApplicationAttach: ${e.message}")
        }
    }

    @JvmStatic
    fun isHostMainProcess(context: Context): Boolean =
        currentProcessName(context) == context.packageName

    @JvmStatic
    fun startCore(context: Context) {
        // Unlocked fast path on the volatile flag. The second check inside the lock stops two
        // threads from both calling doCreate.
        if (coreStarted) return
        synchronized(coreLock) {
            if (coreStarted) return
            // The daemon setting is switched on before the core is created.
            DaemonServiceControl.setEnabled(context, true)
            BlackBoxCore.get().doCreate()
            coreStarted = true
            Log.i(TAG, "BlackBox core started")
        }
    }

    @JvmStatic
    fun currentProcessName(context: Context): String {
        // If the platform name is null or blank, falls back to matching this pid among running
        // processes. It returns "" when none matches, so isHostMainProcess is false and no guest
        // index parses.
        Application.getProcessName()?.takeIf { it.isNotBlank() }?.let { return it }
        val myPid = android.os.Process.myPid()
        val activityManager = context.getSystemService(ActivityManager::class.java)
        return activityManager?.runningAppProcesses
            ?.firstOrNull { it.pid == myPid }
            ?.processName
            ?: ""
    }

    class HostConfig(
        private val hostPackage: String,
        private val daemon: () -> Boolean,
    ) : ClientConfiguration() {
        override val hostPackageName: String get() = hostPackage

        /**
         * Evaluated on every read rather than cached at construction.
         */
        override val isEnableDaemonService: Boolean get() = daemon()
    }
}
