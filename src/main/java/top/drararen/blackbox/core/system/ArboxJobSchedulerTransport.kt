/*
 * Serves the job scheduler binder interface for an app running inside a host process, forwarding
 * what it can to the real "jobscheduler" service under the host's identity. onTransact checks the
 * interface token, dispatches by transaction code, and turns any failure into an exception reply.
 * Scheduling, cancel and query paths map the app's namespace to a per-app host namespace, rewrite
 * the parcel, and forward it through transact; BJobManagerService records, discards or restores
 * the matching jobs around each forward. namespaceSupported is fixed at construction and decides
 * whether every parcel carries a namespace string. hostNamespaces is shared state guarded by this
 * object's monitor.
 */
package top.drararen.blackbox.core.system

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.os.ServiceManager
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import top.drararen.blackbox.core.system.am.BJobManagerService
import top.drararen.blackbox.core.system.user.BUserHandle
import top.drararen.blackbox.utils.Md5Utils

/**
 * Each instance serves one app package and process under one userId; transactionCounter is bumped
 * once per accepted transaction code.
 */
class ArboxJobSchedulerTransport(
    context: Context,
    private val packageName: String,
    private val processName: String,
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val hostPackageName = context.packageName
    /**
     * Looked up once at construction; every forwarded call goes to this binder.
     */
    private val realService: IBinder = ServiceManager.getService("jobscheduler")
    /**
     * True only when the platform's Stub declares both namespace transaction constants; when
     * false, no parcel read or written here carries a namespace string.
     */
    private val namespaceSupported =
        hasTransaction("cancelAllInNamespace") && hasTransaction("getAllPendingJobsInNamespace")
    /**
     * Maps an app namespace ("" for its default) to the host namespace built for it. Insertion
     * order keeps getAllPendingJobs output in first-use order.
     */
    private val hostNamespaces = LinkedHashMap<String, String>()

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // Transaction codes of android.app.job.IJobScheduler.Stub
        if (code !in 1..21) return false
        // Counted before parsing, so transactions that later fail are counted too.
        transactionCounter.increment()
        return try {
            // Rewinds so enforceInterface reads the token from the start, even if the parcel was
            // already read.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                1 -> schedule(data, reply, enqueue = false)
                2 -> schedule(data, reply, enqueue = true)
                3 -> rejectScheduleAsPackage(data, reply)
                4 -> cancel(data, reply)
                5 -> cancelAll(data, reply)
                6 -> cancelNamespace(data, reply)
                7 -> getAllPendingJobs(data, reply)
                8 -> getPendingJobs(data, reply)
                9 -> getPendingJob(data, reply)
                // These three take a namespace and job id, so they are forwarded with the
                // namespace rewritten.
                10, 11, 12 -> forwardReasonQuery(code, data, reply)
                // Package-level queries are answered for the host package instead of the app's.
                13, 14 -> forwardPackagePermission(code, data, reply)
                // Answered locally with an empty list; nothing is forwarded.
                15 -> {
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    reply.writeTypedList(emptyList<Parcelable>(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                    true
                }
                16 -> {
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    writeTypedObject(reply, createParceledListSlice(emptyList<Any>()))
                    true
                }
                // The binder argument is consumed so the trailing-data check passes, but it is not
                // kept.
                17, 18 -> {
                    data.readStrongBinder()
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    true
                }
                19 -> {
                    data.readString()
                    data.readInt()
                    data.readString()
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    true
                }
                // Consumes the four arguments and replies with 0 without consulting the real
                // service.
                20 -> {
                    data.readString()
                    data.readInt()
                    data.readBoolean()
                    data.readBoolean()
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    reply.writeInt(0)
                    true
                }
                21 -> {
                    data.readBoolean()
                    data.readBoolean()
                    data.createStringArray()
                    data.createStringArray()
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    true
                }
                else -> false
            }
        } catch (t: Throwable) {
            // Any error, including a parse mismatch or a real-service exception, becomes an
            // exception in the reply. Returning true marks the transaction as handled, so the app
            // receives that exception.
            reply.writeException(IllegalStateException("${t.javaClass.simpleName}: ${t.message}"))
            true
        }
    }

    /**
     * Without namespace support, one list is read from the host's default namespace. Otherwise
     * only namespaces mapped by this transport are queried, so namespaces the app never used here
     * are not reported.
     */
    private fun getAllPendingJobs(data: Parcel, reply: Parcel): Boolean {
        enforceNoDataAvail(data)
        if (!namespaceSupported) {
            val namespace = hostNamespace("")
            val jobs = pendingJobs(namespace)
            reply.writeNoException()
            writeTypedObject(reply, createParceledListSlice(jobs))
            return true
        }

        val allJobs = linkedMapOf<String, List<JobInfo>>()
        // The map is copied under the lock so the binder calls in pendingJobs run without holding
        // the monitor.
        synchronized(this) { hostNamespaces.toList() }.forEach { (originalNamespace, hostNamespace) ->
            val jobs = pendingJobs(hostNamespace)
            // Empty namespaces are left out of the reply.
            if (jobs.isNotEmpty()) allJobs[originalNamespace] = jobs
        }
        reply.writeNoException()
        // Reply layout is a count followed by (namespace, list slice) pairs.
        reply.writeInt(allJobs.size)
        allJobs.forEach { (namespace, jobs) ->
            // The app's default namespace is null to it; it is kept here under "".
            reply.writeString(namespace.takeIf { it != DEFAULT_NAMESPACE })
            writeTypedObject(reply, createParceledListSlice(jobs))
        }
        return true
    }

    /**
     * The app's package argument, and its user id for code 14, are read and dropped. The real
     * service is asked about the host package and the user derived from this process's uid.
     */
    private fun forwardPackagePermission(code: Int, data: Parcel, reply: Parcel): Boolean {
        data.readString()
        if (code == 14) data.readInt()
        enforceNoDataAvail(data)
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeString(hostPackageName)
            if (code == 14) {
                forwarded.writeInt(BUserHandle.getUserId(Process.myUid()))
            }
            forwardReply(code, forwarded, reply)
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * BJobManagerService.schedule supplies the JobInfo that is actually forwarded; a null from it,
     * or a missing job, yields RESULT_FAILURE without contacting the real service.
     */
    private fun schedule(data: Parcel, reply: Parcel, enqueue: Boolean): Boolean {
        val namespace = if (namespaceSupported) data.readString() else null
        val job = data.readTypedObject(JobInfo.CREATOR)
        val workItem = if (enqueue) data.readTypedObject(JobWorkItem.CREATOR) else null
        enforceNoDataAvail(data)
        if (job == null) {
            reply.writeNoException()
            reply.writeInt(RESULT_FAILURE)
            return true
        }

        val hostNamespace = hostNamespace(namespace.orDefault())
        val registered = BJobManagerService.get().schedule(packageName, processName, namespace, hostNamespace, job, userId)
            ?: run {
                reply.writeNoException()
                reply.writeInt(RESULT_FAILURE)
                return true
            }
        val forwarded = Parcel.obtain()
        val forwardedReply = Parcel.obtain()
        var result = RESULT_FAILURE
        try {
            forwarded.writeInterfaceToken(descriptor)
            if (namespaceSupported) forwarded.writeString(hostNamespace)
            forwarded.writeTypedObject(registered, 0)
            if (enqueue) forwarded.writeTypedObject(workItem, 0)
            // Code 2 carries the work item and code 1 does not, matching how the parcel was filled
            // above.
            transact(if (enqueue) 2 else 1, forwarded, forwardedReply)
            forwardedReply.readException()
            result = forwardedReply.readInt()
        } catch (t: Throwable) {
            // Undoes the registration before rethrowing, so a failed forward leaves no recorded
            // job behind.
            BJobManagerService.get().discard(packageName, hostNamespace, job.id, userId)
            throw t
        } finally {
            forwardedReply.recycle()
            forwarded.recycle()
        }
        // For example, when the real service returns 0, the registration is discarded and 0 is
        // passed back to the app.
        if (result != RESULT_SUCCESS) {
            BJobManagerService.get().discard(packageName, hostNamespace, job.id, userId)
        }
        reply.writeNoException()
        reply.writeInt(result)
        return true
    }

    private fun cancel(data: Parcel, reply: Parcel): Boolean {
        val namespace = if (namespaceSupported) data.readString() else null
        val jobId = data.readInt()
        enforceNoDataAvail(data)
        // A null namespace is mapped as the default "" entry.
        val hostNamespace = hostNamespace(namespace.orDefault())
        val forwarded = Parcel.obtain()
        try {
            forwarded.writeInterfaceToken(descriptor)
            if (namespaceSupported) forwarded.writeString(hostNamespace)
            forwarded.writeInt(jobId)
            forwardReply(4, forwarded, reply)
        } finally {
            forwarded.recycle()
        }
        // Runs after the real reply has been copied, whatever that reply contains, because
        // forwardReply does not read its exception header.
        BJobManagerService.get().discard(packageName, hostNamespace, jobId, userId)
        return true
    }

    private fun cancelAll(data: Parcel, reply: Parcel): Boolean {
        enforceNoDataAvail(data)
        // In this mode, code 4 parcels carry only the job id, with no namespace string.
        if (!namespaceSupported) {
            // The host's default namespace holds the jobs of every app, so only this app's own
            // jobs are cancelled there, one by one.
            BJobManagerService.get().getPendingJobs(packageName, userId, DEFAULT_NAMESPACE).forEach { job ->
                val forwarded = Parcel.obtain()
                // The reply content is not needed, but readException makes a real-service error
                // abort the loop and reach onTransact's catch.
                val ignored = Parcel.obtain()
                try {
                    forwarded.writeInterfaceToken(descriptor)
                    forwarded.writeInt(job.id)
                    transact(4, forwarded, ignored)
                    ignored.readException()
                } finally {
                    ignored.recycle()
                    forwarded.recycle()
                }
            }
            // Local bookkeeping is cleared only after every real cancel has succeeded.
            BJobManagerService.get().cancelAll(packageName, processName, userId)
            synchronized(this) { hostNamespaces.clear() }
            reply.writeNoException()
            return true
        }

        // Each mapped host namespace is cancelled as a whole at the real service.
        synchronized(this) { hostNamespaces.values.toList() }.forEach(::cancelHostNamespace)
        BJobManagerService.get().cancelAll(packageName, processName, userId)
        synchronized(this) { hostNamespaces.clear() }
        reply.writeNoException()
        return true
    }

    private fun cancelNamespace(data: Parcel, reply: Parcel): Boolean {
        // Returning false reports the code as unhandled, since this transaction exists only with
        // namespaces.
        if (!namespaceSupported) return false
        val namespace = data.readString()
        enforceNoDataAvail(data)
        val hostNamespace = hostNamespace(namespace.orDefault())
        cancelHostNamespace(hostNamespace)
        // The recorded jobs for the host namespace are listed and discarded one by one after the
        // real cancel.
        BJobManagerService.get().getPendingJobs(packageName, userId, hostNamespace).forEach {
            BJobManagerService.get().discard(packageName, hostNamespace, it.id, userId)
        }
        reply.writeNoException()
        return true
    }

    private fun cancelHostNamespace(hostNamespace: String) {
        // Without namespace support, code 6 cannot be sent, so nothing is forwarded.
        if (!namespaceSupported) return
        val forwarded = Parcel.obtain()
        val ignored = Parcel.obtain()
        try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeString(hostNamespace)
            transact(6, forwarded, ignored)
            ignored.readException()
        } finally {
            ignored.recycle()
            forwarded.recycle()
        }
    }

    private fun getPendingJobs(data: Parcel, reply: Parcel): Boolean {
        // Code 8 requires a namespace argument, so without support the transaction is left
        // unhandled.
        if (!namespaceSupported) return false
        val namespace = data.readString()
        enforceNoDataAvail(data)
        val jobs = pendingJobs(hostNamespace(namespace.orDefault()))
        reply.writeNoException()
        writeTypedObject(reply, createParceledListSlice(jobs))
        return true
    }

    /**
     * The real job is read back and passed through restorePendingJob before being written to the
     * app.
     */
    private fun getPendingJob(data: Parcel, reply: Parcel): Boolean {
        val namespace = if (namespaceSupported) data.readString() else null
        val jobId = data.readInt()
        enforceNoDataAvail(data)
        val hostNamespace = hostNamespace(namespace.orDefault())
        val forwarded = Parcel.obtain()
        val forwardedReply = Parcel.obtain()
        try {
            forwarded.writeInterfaceToken(descriptor)
            if (namespaceSupported) forwarded.writeString(hostNamespace)
            forwarded.writeInt(jobId)
            transact(9, forwarded, forwardedReply)
            forwardedReply.readException()
            val realJob = forwardedReply.readTypedObject(JobInfo.CREATOR)
            reply.writeNoException()
            reply.writeTypedObject(
                BJobManagerService.get().restorePendingJob(packageName, userId, hostNamespace, realJob),
                Parcelable.PARCELABLE_WRITE_RETURN_VALUE
            )
        } finally {
            forwardedReply.recycle()
            forwarded.recycle()
        }
        return true
    }

    /**
     * The arguments are read only to check the parcel layout; the call is refused with
     * RESULT_FAILURE and never forwarded.
     */
    private fun rejectScheduleAsPackage(data: Parcel, reply: Parcel): Boolean {
        if (namespaceSupported) data.readString()
        data.readTypedObject(JobInfo.CREATOR)
        data.readString()
        data.readInt()
        data.readString()
        enforceNoDataAvail(data)
        reply.writeNoException()
        reply.writeInt(RESULT_FAILURE)
        return true
    }

    private fun forwardReasonQuery(code: Int, data: Parcel, reply: Parcel): Boolean {
        val namespace = if (namespaceSupported) data.readString() else null
        val jobId = data.readInt()
        enforceNoDataAvail(data)
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            if (namespaceSupported) forwarded.writeString(hostNamespace(namespace.orDefault()))
            forwarded.writeInt(jobId)
            forwardReply(code, forwarded, reply)
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * Uses code 8 for one namespace, or code 7 for all of the caller's jobs when namespaces are
     * unsupported. The result is passed through restorePendingJobs before return.
     */
    private fun pendingJobs(hostNamespace: String): List<JobInfo> {
        val forwarded = Parcel.obtain()
        val forwardedReply = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            if (namespaceSupported) forwarded.writeString(hostNamespace)
            val code = if (namespaceSupported) 8 else 7
            transact(code, forwarded, forwardedReply)
            forwardedReply.readException()
            @Suppress("UNCHECKED_CAST")
            val creator = Class.forName("android.content.pm.ParceledListSlice")
                .getField("CREATOR").get(null) as Parcelable.Creator<Parcelable>
            // A null slice from the real service is treated as no pending jobs.
            val slice: Parcelable = forwardedReply.readTypedObject(creator) ?: return emptyList()
            // Elements that are not JobInfo cause a ClassCastException, which onTransact reports
            // as an exception reply.
            val realJobs = (slice.javaClass.getMethod("getList").invoke(slice) as List<*>).map { it as JobInfo }
            BJobManagerService.get().restorePendingJobs(packageName, userId, hostNamespace, realJobs)
        } finally {
            forwardedReply.recycle()
            forwarded.recycle()
        }
    }

    /**
     * Copies the real reply byte for byte, including its exception header, so the app sees the
     * real result unchanged.
     */
    private fun forwardReply(code: Int, data: Parcel, reply: Parcel): Boolean {
        val forwardedReply = Parcel.obtain()
        try {
            transact(code, data, forwardedReply)
            reply.appendFrom(forwardedReply, 0, forwardedReply.dataSize())
        } finally {
            forwardedReply.recycle()
        }
        return true
    }

    private fun transact(code: Int, data: Parcel, reply: Parcel) {
        // A false return from the forwarder is turned into an exception, which onTransact writes
        // into the reply.
        if (!ArboxBinderForwarder.transact(realService, descriptor, code, data, reply, 0)) {
            throw IllegalStateException("real jobscheduler rejected transaction $code")
        }
    }

    /**
     * Synchronized because schedule, cancel and query paths all read and fill hostNamespaces.
     */
    @Synchronized
    private fun hostNamespace(namespace: String): String {
        // Without namespace support, every app namespace collapses to the host default "".
        if (!namespaceSupported) return DEFAULT_NAMESPACE
        hostNamespaces[namespace]?.let { return it }
        // NUL separators keep field boundaries in the hash input, so package "a" with namespace
        // "bc" differs from "ab" with "c".
        val digest = Md5Utils.md5("$packageName\u0000$userId\u0000$namespace").orEmpty()
        // For userId 10, the result is "arbox_10_" followed by the first 20 characters of the
        // digest. It is cached so later calls return the same name.
        return "arbox_${userId}_${digest.substring(0, 20)}".also {
            hostNamespaces[namespace] = it
        }
    }

    /**
     * The app's null namespace is stored and looked up under DEFAULT_NAMESPACE.
     */
    private fun String?.orDefault(): String {
        return this ?: DEFAULT_NAMESPACE
    }

    private companion object {
        const val DEFAULT_NAMESPACE = ""
        /**
         * Values follow the JobScheduler RESULT_FAILURE and RESULT_SUCCESS constants returned to
         * the app.
         */
        const val RESULT_FAILURE = 0
        const val RESULT_SUCCESS = 1

        fun writeTypedObject(reply: Parcel, value: Parcelable?) {
            reply.writeTypedObject(value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        }

        /**
         * Leftover bytes mean the parcel layout did not match what was read. The thrown error
         * reaches onTransact and becomes an exception reply.
         */
        fun enforceNoDataAvail(data: Parcel) {
            if (data.dataAvail() != 0) throw IllegalArgumentException("unexpected trailing parcel data: ${data.dataAvail()}")
        }

        /**
         * Reads the Stub's TRANSACTION_ constant for the given name; a missing class or field, or
         * a non-positive value, gives false.
         */
        fun hasTransaction(name: String): Boolean {
            return runCatching {
                val field: Field = Class.forName("android.app.job.IJobScheduler\$Stub").getDeclaredField("TRANSACTION_$name")
                field.isAccessible = true
                field.getInt(null) > 0
            }.getOrElse { false }
        }

        /**
         * Wraps a list in the platform's ParceledListSlice through its List constructor, because
         * the reply format expects that type.
         */
        fun createParceledListSlice(values: List<*>): Parcelable {
            return try {
                val constructor: Constructor<*> = Class.forName("android.content.pm.ParceledListSlice")
                    .getConstructor(List::class.java)
                constructor.newInstance(values) as Parcelable
            } catch (error: ReflectiveOperationException) {
                throw IllegalStateException("cannot create ParceledListSlice", error)
            }
        }
    }
}
