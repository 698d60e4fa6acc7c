package top.drararen.blackbox.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.IActivityManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Display
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.IBActivityThread
import top.drararen.blackbox.core.system.ProcessRecord
import top.drararen.blackbox.core.system.am.BroadcastManager
import top.drararen.blackbox.entity.am.PendingResultData

/**
 * The guest app's side of a sandbox process: the record the process was started with, the guest
 * Application made from the installed APK, and guest services created inside the process.
 */
class BActivityThread private constructor() {
    @Volatile
    var isInit = false
        private set
    @Volatile
    private var record: ProcessRecord? = null
    @Volatile
    private var application: Application? = null
    private var loadedApk: Any? = null

    /** This process's application thread, handed to the main process by the slot's provider. */
    val appThread: IBActivityThread.Stub = object : IBActivityThread.Stub() {
        override fun startHostActivity(intent: Intent, options: Bundle?): Int {
            BlackBoxCore.getContext().startActivity(intent, options)
            return ActivityManager.START_SUCCESS
        }

        override fun hostedActivity(request: Bundle): Bundle = HostedActivities.dispatch(request, true) ?: Bundle()
    }

    /** Called once the slot's provider hands this process its record. */
    fun initProcess(process: ProcessRecord) {
        record = process
        isInit = true
    }

    /** Loads the guest's code and creates its Application, once. */
    @Synchronized
    fun bindApplication() {
        if (application != null) return
        val info = checkNotNull(record) { "Sandbox process has no app" }.info
        val thread = BlackBoxCore.mainThread()
        val apk = thread.javaClass.getMethod(
            "getPackageInfoNoCheck",
            android.content.pm.ApplicationInfo::class.java,
            Class.forName("android.content.res.CompatibilityInfo"),
        ).invoke(thread, info, Class.forName("android.content.res.CompatibilityInfo")
            .getField("DEFAULT_COMPATIBILITY_INFO").get(null))
        loadedApk = apk
        val app = apk.javaClass.getMethod("makeApplication", Boolean::class.javaPrimitiveType,
            Class.forName("android.app.Instrumentation")).invoke(apk, false, null) as Application
        application = app
        app.onCreate()
    }

    /**
     * Runs the guest receiver that [intent] names on the main thread with the host's pending
     * result, then finishes the host's broadcast with the result the receiver set. A receiver that
     * called goAsync finishes it when it finishes its pending result.
     */
    fun scheduleReceiver(intent: Intent, data: PendingResultData) {
        Handler(Looper.getMainLooper()).post {
            var async = false
            try {
                bindApplication()
                val app = checkNotNull(application)
                val receiver = Class.forName(intent.component!!.className, true, app.classLoader)
                    .getDeclaredConstructor().newInstance() as BroadcastReceiver
                receiver.pendingResult = object : BroadcastReceiver.PendingResult(data.mResultCode, data.mResultData,
                    data.mResultExtras, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, data.mOrderedHint, false,
                    null, getUserId(), 0) {
                    // Reached by finish() on the result that goAsync handed out.
                    override fun sendFinished(am: IActivityManager?) {
                        data.mResultCode = resultCode
                        data.mResultData = resultData
                        data.mResultExtras = getResultExtras(false)
                        BroadcastManager.get()?.finishBroadcast(data)
                    }
                }
                intent.setExtrasClassLoader(app.classLoader)
                receiver.onReceive(app.baseContext, intent)
                // goAsync took the pending result away; its finish() ends the host's broadcast.
                async = receiver.pendingResult == null
                receiver.pendingResult?.let {
                    data.mResultCode = it.resultCode
                    data.mResultData = it.resultData
                    data.mResultExtras = it.getResultExtras(false)
                }
            } finally {
                if (!async) BroadcastManager.get()?.finishBroadcast(data)
            }
        }
    }

    /**
     * Creates and starts the guest service [info] in this process; [wrap] may give it its own
     * context (e.g. one bound to [display]). Null when the class is no Service.
     */
    @JvmOverloads
    fun createService(
        info: ServiceInfo,
        token: IBinder,
        display: Display? = null,
        wrap: ((Context) -> Context)? = null,
    ): Service? {
        bindApplication()
        val app = checkNotNull(application)
        val service = Class.forName(info.name, true, app.classLoader)
            .getDeclaredConstructor().newInstance() as? Service ?: return null
        var context: Context = app.baseContext
        if (display != null) context = context.createDisplayContext(display)
        if (wrap != null) context = wrap(context)
        Service::class.java.getMethod(
            "attach", Context::class.java, Class.forName("android.app.ActivityThread"),
            String::class.java, IBinder::class.java, Application::class.java, Any::class.java,
        ).invoke(service, context, BlackBoxCore.mainThread(), info.name, token, app, null)
        service.onCreate()
        return service
    }

    companion object {
        private val sThread = BActivityThread()

        @JvmStatic
        fun currentActivityThread(): BActivityThread = sThread

        @JvmStatic
        fun isThreadInit(): Boolean = sThread.isInit

        /** The record this process was started with, null outside a guest process. */
        @JvmStatic
        fun getAppConfig(): ProcessRecord? = sThread.record

        @JvmStatic
        fun getAppPackageName(): String? = sThread.record?.packageName

        @JvmStatic
        fun getAppProcessName(): String? = sThread.record?.processName

        @JvmStatic
        fun getUserId(): Int = sThread.record?.userId ?: 0

        /** The guest's sandbox uid; -1 outside a guest process. */
        @JvmStatic
        fun getBUid(): Int = sThread.record?.uid ?: -1

        @JvmStatic
        fun getApplication(): Application? = sThread.application

        /** The activity of this process that the token stands for. */
        @JvmStatic
        fun getActivityByToken(token: IBinder?): Activity? {
            val thread = BlackBoxCore.mainThread()
            return thread.javaClass.getMethod("getActivity", IBinder::class.java).invoke(thread, token) as Activity?
        }

        /** Installs a content provider into the process's ActivityThread, as the platform does. */
        @JvmStatic
        fun installProvider(thread: Any, context: Context, info: ProviderInfo, holder: Any?): Any? {
            val method = thread.javaClass.getDeclaredMethod(
                "installProvider", Context::class.java, Class.forName("android.app.ContentProviderHolder"),
                ProviderInfo::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
            )
            method.isAccessible = true
            return method.invoke(thread, context, holder, info, false, true, true)
        }
    }
}
