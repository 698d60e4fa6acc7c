package top.drararen.blackbox

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.os.StrictMode
import java.util.concurrent.CopyOnWriteArrayList
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.configuration.AppLifecycleCallback
import top.drararen.blackbox.app.configuration.ClientConfiguration
import top.drararen.blackbox.core.HiddenApiAccess
import top.drararen.blackbox.core.system.BProcessManagerService
import top.drararen.blackbox.core.system.BlackBoxSystem
import top.drararen.blackbox.core.system.DaemonService
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.core.system.am.BJobManagerService
import top.drararen.blackbox.core.system.location.BLocationManagerService
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.core.system.os.BStorageManagerService
import top.drararen.blackbox.core.system.user.BUserHandle
import top.drararen.blackbox.fake.frameworks.BActivityManager
import top.drararen.blackbox.fake.frameworks.BJobManager
import top.drararen.blackbox.fake.frameworks.BPackageManager
import top.drararen.blackbox.fake.frameworks.BStorageManager
import top.drararen.blackbox.utils.AbiUtils
import top.drararen.blackbox.utils.Slog
import java.io.File

/**
 * The sandbox's core in each process: attached with the host application, it knows the host's
 * identity and hands out the sandbox's services, which the main process starts (doCreate).
 */
class BlackBoxCore private constructor() {
    val appLifecycleCallbacks: MutableList<AppLifecycleCallback> = CopyOnWriteArrayList()

    @Volatile
    private var context: Context? = null
    @Volatile
    private var configuration: ClientConfiguration? = null

    /** Lifts the thread and VM strict-mode checks before any sandbox code runs in this process. */
    fun closeCodeInit() {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
    }

    fun onBeforeMainApplicationAttach(application: Application, base: Context) {
        context = base
    }

    fun doAttachBaseContext(base: Context, config: ClientConfiguration) {
        context = base
        configuration = config
        val unsealed = HiddenApiAccess.unseal(base)
        Slog.i(TAG, "attached host=${config.hostPackageName} hiddenApi=$unsealed")
    }

    fun onAfterMainApplicationAttach(application: Application, base: Context) {
        context = application
    }

    /** Starts the sandbox's system services (in the host's main process) and, when enabled, its daemon. */
    fun doCreate() {
        BlackBoxSystem.getSystem().startup()
        if (configuration?.isEnableDaemonService == true) {
            getContext().startService(Intent(getContext(), DaemonService::class.java))
        }
    }

    /** The service registered under a BlackManager's name. */
    fun getService(name: String): Any = when (name) {
        "package_manager" -> BPackageManagerService.get()
        "storage_manager" -> BStorageManagerService.get()
        "activity_manager" -> BActivityManagerService.get()
        "job_manager" -> BJobManagerService.get()
        "location_manager" -> BLocationManagerService.get()
        else -> throw IllegalArgumentException("No sandbox service $name")
    }

    /** Stops every process of the sandbox package for the user. */
    fun stopPackage(packageName: String, userId: Int) {
        BProcessManagerService.get().killPackageAsUser(packageName, userId)
    }

    /** True when this host can run the installed package's native code. */
    fun isHostPackageAbiSupported(packageName: String): Boolean {
        val info = BPackageManagerService.get().getApplicationInfo(packageName, 0, 0) ?: return false
        return AbiUtils.isSupport(File(BPackageManagerService.getInstalledPackageCodePath(info)))
    }

    companion object {
        private const val TAG = "BlackBoxCore"
        private val sCore = BlackBoxCore()

        @JvmStatic
        fun get(): BlackBoxCore = sCore

        @JvmStatic
        fun getContext(): Context = requireNotNull(sCore.context) { "BlackBox core is not attached" }

        @JvmStatic
        fun getHostPkg(): String = sCore.configuration?.hostPackageName ?: getContext().packageName

        @JvmStatic
        fun getHostUid(): Int = Process.myUid()

        @JvmStatic
        fun getHostUserId(): Int = BUserHandle.getUserId(getHostUid())

        @JvmStatic
        fun getPackageManager(): PackageManager = getContext().packageManager

        @JvmStatic
        fun is64Bit(): Boolean = Process.is64Bit()

        /** This process's android.app.ActivityThread. */
        @JvmStatic
        fun mainThread(): Any = Class.forName("android.app.ActivityThread")
            .getMethod("currentActivityThread").invoke(null)!!

        @JvmStatic
        fun currentActivityThread(): BActivityThread = BActivityThread.currentActivityThread()

        /** The sandbox uid of the guest running in this process. */
        @JvmStatic
        fun getBUid(): Int = BActivityThread.getBUid()

        /** The sandbox slot of this process; -1 outside a guest process. */
        @JvmStatic
        fun getAppPid(): Int = BActivityThread.getAppConfig()?.bpid ?: -1

        @JvmStatic
        fun getAppProcessName(): String? = BActivityThread.getAppProcessName()

        @JvmStatic
        fun getBPackageManager(): BPackageManager = BPackageManager.get()

        @JvmStatic
        fun getBActivityManager(): BActivityManager = BActivityManager.get()

        @JvmStatic
        fun getBJobManager(): BJobManager = BJobManager.get()

        @JvmStatic
        fun getBStorageManager(): BStorageManager = BStorageManager.get()
    }
}
