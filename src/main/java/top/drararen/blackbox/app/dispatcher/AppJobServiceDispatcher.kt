/*
 * Hosts job services inside the app process behind one binder. createBinder returns a Binder whose
 * supported IJobService calls are copied and replayed on the main thread, where dispatch loads the
 * job's JobRecord, creates and binds the service once per component, and forwards the call one-way
 * to the service's own binder. Records and bindings are cached until onUnbind. A generation
 * counter drops queued calls from a binder once a newer binder exists or onUnbind has run. A
 * failed startJob or stopJob is acknowledged to the job callback with false.
 */
package top.drararen.blackbox.app.dispatcher

import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import black.android.app.job.JobParametersContext
import kotlin.jvm.JvmStatic
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.entity.JobRecord
import top.drararen.blackbox.utils.Slog
import top.drararen.blackreflection.BlackReflection

class AppJobServiceDispatcher {
    /**
     * Keeps the intent so the same one is passed to onUnbind later.
     */
    data class Binding(val service: Service, val intent: Intent, val binder: IBinder)
    /**
     * Namespace is "" when the platform has no job namespaces.
     */
    data class JobKey(val namespace: String, val id: Int)

    /**
     * A posted call runs only if its binder's captured generation still matches; e.g. a binder
     * made at 3 is silenced once onUnbind raises it to 4.
     */
    @Volatile
    private var generation = 0

    /**
     * dispatch runs here, so it touches records and bindings from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val records = HashMap<JobKey, JobRecord>()
    private val bindings = LinkedHashMap<ComponentName, Binding>()
    /**
     * Null on platforms without job namespaces; then namespaces read as "" and are never
     * rewritten.
     */
    private val namespaceMethod = JobParameters::class.java.methods.firstOrNull {
        it.name == "getJobNamespace" && it.parameterCount == 0
    }

    // Transaction code -> method name; optional methods missing on this platform are skipped.
    private val commands: Map<Int, String> by lazy {
        val descriptor = IJobService.Stub.DESCRIPTOR
        val methods = IJobService::class.java.methods.associate { it.name to it }
        listOf(
            "startJob",
            "stopJob",
            "getTransferredDownloadBytes",
            "getTransferredUploadBytes",
            "onNetworkChanged",
        ).mapNotNull { name ->
            val method = methods[name]
            // Only startJob and stopJob are mandatory; the other names are silently dropped when
            // absent.
            if (method == null && name != "startJob" && name != "stopJob") {
                return@mapNotNull null
            }
            // dispatch reads JobParameters first and forwards one-way with no reply, so any other
            // signature makes the lazy init throw.
            check(method != null && method.parameterTypes.firstOrNull() == JobParameters::class.java &&
                method.returnType == Void.TYPE
            ) {
                "Unsupported IJobService method: $name"
            }
            // Codes come from the stub's TRANSACTION_<name> constants.
            IJobService.Stub::class.java.getDeclaredField("TRANSACTION_$name").run {
                isAccessible = true
                getInt(null) to name
            }
        }.toMap()
    }

    fun createBinder(): IBinder {
        // Touching commands here makes an unsupported platform fail at binder creation rather than
        // on the first call.
        val supported = commands
        val bindingGeneration = ++generation
        return object : Binder() {
            init {
                // Null owner means no local interface is handed out, while the descriptor is still
                // reported.
                attachInterface(null, DESCRIPTOR)
            }

            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Unknown codes, such as ping or interface queries, get default Binder handling.
                if (code !in supported) {
                    return super.onTransact(code, data, reply, flags)
                }

                // Copy the call and handle it on the main thread unless the binder has since been replaced.
                val payload = Parcel.obtain()
                payload.appendFrom(data, 0, data.dataSize())
                handler.post {
                    try {
                        if (bindingGeneration == generation) dispatch(code, payload)
                    } finally {
                        payload.recycle()
                    }
                }
                return true
            }
        }
    }

    private fun dispatch(code: Int, data: Parcel) {
        var parameters: JobParameters? = null
        try {
            // appendFrom leaves the position at the end, so reading restarts from 0.
            data.setDataPosition(0)
            data.enforceInterface(DESCRIPTOR)
            val jobParameters = requireNotNull(data.readTypedObject(JobParameters.CREATOR))
            parameters = jobParameters
            val namespace = namespaceMethod?.invoke(jobParameters) as? String ?: ""
            val key = JobKey(namespace, jobParameters.jobId)
            val record = when {
                // startJob always queries a fresh record and replaces the cached one; other
                // commands load only on a cache miss.
                commands[code] == "startJob" -> loadRecord(key).also { records[key] = it }
                else -> records[key] ?: loadRecord(key).also { records[key] = it }
            }
            val binding = getBinding(record)
            // The forwarded parameters carry the record's namespace instead of the incoming one.
            namespaceMethod?.let { namespaceMethod ->
                BlackReflection.create(
                    JobParametersContext::class.java, jobParameters, false
                )._set_mJobNamespace(record.mNamespace)
            }

            val payload = Parcel.obtain()
            try {
                payload.writeInterfaceToken(DESCRIPTOR)
                payload.writeTypedObject(jobParameters, 0)
                // Arguments after JobParameters, such as onNetworkChanged's extra data, are
                // appended unchanged.
                payload.appendFrom(data, data.dataPosition(), data.dataAvail())
                // A false result from transact is treated as a failure and goes to the catch
                // below.
                if (!binding.binder.transact(code, payload, null, IBinder.FLAG_ONEWAY)) {
                    error("Job engine rejected ${commands[code]}")
                }
            } finally {
                payload.recycle()
            }
        } catch (error: Throwable) {
            Slog.w(TAG, "Job engine dispatch failed command=${commands[code]} jobId=${parameters?.jobId}", error)
            // parameters stays null when parsing failed, so no callback is attempted.
            parameters?.let {
                runCatching {
                    val callback = IJobCallback.Stub.asInterface(
                        BlackReflection.create(
                            JobParametersContext::class.java, it, false
                        ).callback()
                    )
                    // Other commands are only logged.
                    when (commands[code]) {
                        "startJob" -> callback.acknowledgeStartMessage(it.jobId, false)
                        "stopJob" -> callback.acknowledgeStopMessage(it.jobId, false)
                    }
                }.onFailure { callbackError ->
                    Slog.w(TAG, "Unable to reject failed job engine command", callbackError)
                }
            }
        }
    }

    private fun getBinding(record: JobRecord): Binding {
        // A record without service info throws, which dispatch reports through the callback.
        val serviceInfo = requireNotNull(record.mServiceInfo)
        val component = ComponentName(serviceInfo.packageName, serviceInfo.name)
        // One binding per component is shared by all its jobs.
        bindings[component]?.let { return it }

        val service = BlackBoxCore.currentActivityThread().createService(
            serviceInfo, Binder()
        ) ?: throw IllegalArgumentException("Unable to create job service $component")
        return try {
            val intent = Intent("android.app.job.JobService").setComponent(component)
            val binder = service.onBind(intent) ?: throw IllegalArgumentException("Null job service Binder: $component")
            // Forwarded transaction codes only make sense for a binder declaring the IJobService
            // descriptor.
            check(binder.interfaceDescriptor == DESCRIPTOR) { "Invalid job service Binder: $component" }
            Binding(service, intent, binder)
        } catch (error: Throwable) {
            // A service that fails to bind is destroyed and never cached.
            service.onDestroy()
            throw error
        }.also { bindings[component] = it }
    }

    /**
     * A missing record throws, so dispatch acknowledges the command with false.
     */
    private fun loadRecord(key: JobKey): JobRecord =
        BlackBoxCore.getBJobManager().queryJobRecord(
            BlackBoxCore.getAppProcessName(), key.namespace, key.id
        ) ?: throw IllegalArgumentException("JobRecord missing namespace=${key.namespace} jobId=${key.id}")

    fun onConfigurationChanged(config: Configuration) {
        // Only services already bound by a dispatched job are notified.
        bindings.values.forEach { it.service.onConfigurationChanged(config) }
    }

    fun onLowMemory() {
        bindings.values.forEach { it.service.onLowMemory() }
    }

    fun onTrimMemory(level: Int) {
        bindings.values.forEach { it.service.onTrimMemory(level) }
    }

    fun onDestroy() {
        onUnbind()
    }

    fun onUnbind() {
        // Raised first, so calls already posted from earlier binders are dropped.
        generation++
        bindings.values.toList().also {
            bindings.clear()
            records.clear()
        }.forEach { binding ->
            try {
                // Each service gets onUnbind then onDestroy; errors are logged and do not stop the
                // remaining services.
                binding.service.onUnbind(binding.intent)
            } catch (error: Throwable) {
                Slog.w(TAG, "Job service unbind failed", error)
            } finally {
                try {
                    binding.service.onDestroy()
                } catch (error: Throwable) {
                    Slog.w(TAG, "Job service destroy failed", error)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AppJobServiceDispatcher"
        private const val DESCRIPTOR = "android.app.job.IJobService"

        /**
         * Single process-wide instance shared by every caller of get.
         */
        private val instance = AppJobServiceDispatcher()

        @JvmStatic
        fun get(): AppJobServiceDispatcher = instance
    }
}
